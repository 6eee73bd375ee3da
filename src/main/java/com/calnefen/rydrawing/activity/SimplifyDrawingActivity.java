/*
 * Opens the drawing layout in a reduced form. It keeps the screen on, reads the note uuid and its
 * type from the launching intent, and gives both to a DrawingPresenterImpl created through the MVP
 * base class. It looks up the layout's views but wires up no clicks, listeners or zoom handling.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.BaseMvpActivity;
import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.rydrawing.contract.DrawingContract;
import com.calnefen.rydrawing.presenter.DrawingPresenterImpl;
import com.calnefen.rydrawing.widget.display.DisplayView;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.pentab.PenTabView;

public class SimplifyDrawingActivity extends BaseMvpActivity
        implements View.OnClickListener, DrawingContract.ZoomListener, DisplayView.ZoomListener {

    /**
     * Intent extra keys that callers fill in; a missing type falls back to TYPE_NORMAL.
     */
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_UUID_TYPE = "uuidType";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SHARED = 1;
    private static final String TAG = "SimplifyDrawingActivity";

    private DrawingView drawingView;
    private DisplayView displayView;
    private PenTabView penTabView;
    private RecyclerView replacePaperList;
    private ImageView backButton;
    private ImageView replacePaperButton;
    private ImageView playButton;
    private ImageView saveVideoButton;
    private ImageView splitButton;
    private ImageView hrwButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private RelativeLayout toolBarLayout;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private FrameLayout paperToolBar;
    private RelativeLayout rootView;

    /**
     * createPresenter passes these fields as they are when it runs; before initData has run they
     * are still 0 and null.
     */
    private int uuidType;
    private String uuid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_drawing;
    }

    @Override
    public MvpPresenter newPresenter() {
        return createPresenter();
    }

    /**
     * Builds the presenter with this activity as its view, plus the current uuid type and uuid.
     */
    public DrawingContract.DrawingPresenter createPresenter() {
        return new DrawingPresenterImpl(SimplifyDrawingActivity.this, uuidType, uuid);
    }

    @Override
    protected void initViews() {

        drawingView = findViewById(R.id.drawing_view);
        displayView = findViewById(R.id.diplay_view);

        backButton = findViewById(R.id.iv_back);

        replacePaperButton = findViewById(R.id.iv_replace_paper);
        playButton = findViewById(R.id.iv_play);
        saveVideoButton = findViewById(R.id.iv_save_video);
        splitButton = findViewById(R.id.iv_split);
        hrwButton = findViewById(R.id.iv_hrw);
        redoButton = findViewById(R.id.iv_redo);
        undoButton = findViewById(R.id.iv_undo);

        toolBarLayout = findViewById(R.id.rlyt_tool_bar);

        cancelButton = findViewById(R.id.iv_cancel);
        confirmButton = findViewById(R.id.iv_confirm);
        paperToolBar = findViewById(R.id.flyt_paper_tool_bar);


        penTabView = findViewById(R.id.pen_tab_view);

        replacePaperList = findViewById(R.id.rv_replace_paper);

        rootView = findViewById(R.id.rootview);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A missing type becomes TYPE_NORMAL and a missing uuid becomes null.
        uuidType = intent.getIntExtra(EXTRA_UUID_TYPE, TYPE_NORMAL);
        uuid = intent.getStringExtra(EXTRA_UUID);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onZoomChanged(float zoom) {

    }
}
