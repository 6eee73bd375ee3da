package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.util.List;

import app.data.model.LegacyRxBus;
import app.data.model.ModeData;

/**
 * "Change pen" of the note viewer: the note is drawn again with one of the five pens of the pen
 * tab (DefaultPenUtils.getResetPens), each stroke keeping its colour and the eraser strokes staying
 * erasers. On OK the strokes and the new image are stored, the note is marked modified and the
 * viewer hears it as a modify event (ModeData mode 4 with the note's uuid), which shows it again
 * with a "pen changed" tip. sResetFinished tells the viewer, when it comes back, that this screen
 * has ended, whether the pen was changed or not.
 */
public class ResetDrawingActivity extends BleBaseActivity {

    public static final String KEY_NOTE_UUID = "KEY_NOTE_UUID";

    /**
     * Set once this screen ends; the viewer clears it when it has played its enter animation.
     */
    public static boolean sResetFinished;

    private static final int[] PEN_IDS = {R.id.reset_pen_0, R.id.reset_pen_1, R.id.reset_pen_2,
            R.id.reset_pen_3, R.id.reset_pen_4};

    private static final int ERASER_TYPE = 4;

    private Note note;

    private List<Pen> pens;

    private int selectedPen = -1;

    public static void start(Activity activity, String uuid) {
        Intent intent = new Intent(activity, ResetDrawingActivity.class);
        intent.putExtra(KEY_NOTE_UUID, uuid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_reset_drawing);
        String uuid = getIntent().getStringExtra(KEY_NOTE_UUID);
        note = uuid == null ? null : NoteDbHelper.getNoteByUuid(uuid);
        if (note == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.iv_reset_preview)).setImageBitmap(NoteUtils.decodeBitmapSimple(
                note.getImageFileName()));
        pens = DefaultPenUtils.getResetPens();
        for (int i = 0; i < PEN_IDS.length; i++) {
            final int index = i;
            findViewById(PEN_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPen(index);
                }
            });
        }
        findViewById(R.id.iv_reset_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.iv_reset_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPen();
            }
        });
    }

    private void selectPen(int index) {
        selectedPen = index;
        for (int i = 0; i < PEN_IDS.length; i++) {
            findViewById(PEN_IDS[i]).setSelected(i == index);
        }
    }

    /**
     * Without a chosen pen OK only closes the screen.
     */
    private void applyPen() {
        if (selectedPen < 0) {
            finish();
            return;
        }
        Pen pen = pens.get(selectedPen);
        List<DrawingPath> paths = note.getOperationArray();
        for (DrawingPath path : paths) {
            if (path.getPaintType() == ERASER_TYPE) {
                continue;
            }
            path.setPaintType(pen.getType());
            path.setPaintAlpha(pen.getAlpha());
            path.setPaintWidth(pen.getLineWidth());
        }
        DrawingPathDbHelper.updateDrawingPaths(paths);
        String oldImage = note.getImageFileName();
        Bitmap bitmap = NoteUtils.renderPathsToBitmap(note, paths);
        if (NoteUtils.saveBitmapPng(bitmap, note.getImageFileName())) {
            MediaStoreUtils.getRoWriteFile(oldImage).delete();
        } else {
            note.setImageFileName(oldImage);
        }
        NoteDbHelper.markModified(note);
        Analytics.getInstance().logEvent("replace_brush_successful");
        ModeData event = new ModeData(4);
        event.setLabel(note.getUuid());
        LegacyRxBus.getInstance().post(event);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void finish() {
        sResetFinished = true;
        super.finish();
    }
}
