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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A note's strokes exported as a video, as the share panel asks for it (VideoGenerateHelper on
 * the screen in front): the strokes are replayed into frames, which go one by one through
 * VideoEncoder (YUV conversion) into the AVC encoder, the raw H.264 is put into an MP4 (the FFmpeg
 * replacement) and saved to the phone's videos. The phone's encoder, muxer and media store are the
 * launcher's (devtools), as Robolectric has none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.calnefen.rydrawing.devtools.PhoneMediaMuxer.class)
public class VideoExportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void strokesReplayedIntoFramesForTheEncoder() throws Exception {
        ProgressBar bar = export(false);
        // 60 points, a frame every 3 (20), and the 22 closing frames
        assertEquals(20 + 22, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        // the saved file: an MP4 of the H.264 frames (the 3 opening ones, the 20 and the 22)
        encoderEnded();
        org.jcodec.containers.mp4.demuxer.MP4Demuxer video = org.jcodec.containers.mp4.demuxer.MP4Demuxer
                .createMP4Demuxer(org.jcodec.common.io.NIOUtils.readableChannel(media.files().get(0)));
        assertTrue(video.getVideoTrack().getMeta().getTotalFrames() >= 3 + 20 + 22);
        assertEquals(720, video.getVideoTrack().getMeta().getVideoCodecMeta().getSize().getWidth());
    }

    /**
     * The export that starts once the media permission is allowed draws slowly, in 133 frames; a
     * note of fewer points gets a frame a point, and the export ends.
     */
    @Test
    public void aSlowExportOfFewerPointsThanFramesEnds() throws Exception {
        ProgressBar bar = export(true);
        assertEquals(60 + 22, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
    }

    /** An export cancelled from its progress dialog while it draws ends: its encoder stops. */
    @Test
    public void aCancelledExportEnds() throws Exception {
        export(false, true);
        assertEquals(Thread.State.TERMINATED, encoderEnded().getState());
    }

    /** The export's encoder once it has ended, having saved the video (or dropped it on a cancel). */
    private VideoEncoder encoderEnded() throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        VideoEncoder encoder = ReflectionHelpers.getField(helper, "encoderThread");
        while ((encoder == null || encoder.getState() != Thread.State.TERMINATED) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            encoder = ReflectionHelpers.getField(helper, "encoderThread");
        }
        return encoder;
    }

    private VideoGenerateHelper helper;

    private com.calnefen.rydrawing.devtools.PhoneMediaStore media;

    private ProgressBar export(boolean slowDraw) throws Exception {
        return export(slowDraw, false);
    }

    /**
     * A note's strokes exported as the share panel asks for it (cancelled at once from the
     * progress dialog, if asked); the progress once it closed.
     */
    private ProgressBar export(boolean slowDraw, boolean cancel) throws Exception {
        BoardTestSupport.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Note note = noteWithStrokes();
        BleBaseActivity screen = Robolectric.buildActivity(BleBaseActivity.class).setup().get();
        com.calnefen.rydrawing.devtools.PhoneAvcEncoder.install(1080, 1920);
        media = Robolectric.setupContentProvider(
                com.calnefen.rydrawing.devtools.PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);

        helper = new VideoGenerateHelper(screen, note);
        helper.requestExport(slowDraw);
        SaveVideoDialog progress = (SaveVideoDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.progress_view);
        if (cancel) {
            progress.findViewById(R.id.btn_clear).performClick();
        }

        long end = System.nanoTime() + 60_000_000_000L;
        while (progress.isShowing() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return bar;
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
