package com.calnefen.videokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ProgressBar;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.widget.dialog.SaveVideoDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.rydrawing.widget.drawingview.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A note's strokes exported as a video, as the share panel asks for it (VideoGenerateHelper on
 * the screen in front): the strokes are replayed into frames, which go one by one through
 * VideoEncoder (YUV conversion) into the AVC encoder. Robolectric has no H.264 encoder: the test
 * gives it a pass-through one, so what comes out is not H.264 and the MP4 remux (the FFmpeg
 * replacement) has nothing to wrap; the encoding and the MP4 itself cannot be checked here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void strokesReplayedIntoFramesForTheEncoder() throws Exception {
        BoardTestSupport.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Note note = noteWithStrokes();
        BleBaseActivity screen = Robolectric.buildActivity(BleBaseActivity.class).setup().get();
        java.util.concurrent.atomic.AtomicInteger encoded = new java.util.concurrent.atomic.AtomicInteger();
        int frameBytes = 720 * 1080 * 3 / 2;
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> {
                    out.put(in);
                    encoded.incrementAndGet();
                }));
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());

        new VideoGenerateHelper(screen, note).requestExport(false);
        SaveVideoDialog progress = (SaveVideoDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.progress_view);

        long end = System.nanoTime() + 60_000_000_000L;
        while (progress.isShowing() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // 60 points, a frame every 3 (20), and the 22 closing frames
        assertEquals(20 + 22, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        // encoded: the 3 opening frames, the 20 and the 22; the last frame is queued as the encoder
        // is stopped, so it may not get to it
        assertTrue(encoded.get() >= 3 + 20 + 22);
    }

    /** A stored note of three strokes with its page image, as the drawing screen saves one. */
    private Note noteWithStrokes() throws Exception {
        Note note = new Note();
        Bitmap page = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        DrawingHelper helper = new DrawingHelper();
        List<DrawingPath> paths = new ArrayList<>();
        for (int s = 0; s < 3; s++) {
            DrawingPath path = new DrawingPath();
            path.setPaintColor(0xFF000000);
            path.setPaintAlpha(255);
            path.setPaintWidth(5);
            path.setNoteUuid(note.getUuid());
            path.setNumber(s + 1);
            helper.getPointBounds(new Point(100, 200 + s * 100, 500, 0), path, false);
            for (int i = 1; i < 20; i++) {
                helper.drawAndGetDirtyRect(new Point(100 + i * 30, 200 + s * 100, 500, i * 10), path, canvas, false);
            }
            helper.eraseAndGetDirtyRect(new Point(700, 200 + s * 100, 500, 200), path, canvas, false);
            path.copyBytesToArray();
            paths.add(path);
        }
        String image = "video-test.png";
        File file = new File(MediaStoreUtils.getRoWritePath(image));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        note.setImageFileName(image);
        note.setCurOprNo(3);
        NoteDbHelper.upsertNote(note);
        DrawingPathDbHelper.saveDrawingPaths(paths);
        return NoteDbHelper.getNoteByUuid(note.getUuid());
    }

}
