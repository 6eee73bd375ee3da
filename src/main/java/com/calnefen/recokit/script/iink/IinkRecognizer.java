/*
 * Feeds handwritten strokes from DrawingPath objects into a handwriting recognition editor and
 * reports the text it recognizes to a RecoListener. recognizeImage must run first: it builds the
 * shared engine, the editor, its configuration and a content part, and every later call depends on
 * these. Strokes come in either one path at a time on the caller's thread (addPath) or as a list
 * on a pool thread (addPaths), which splits the list into batches by pen or eraser and by size.
 * Text is exported right away (convertSync), on a pool thread (convertAsync), or after a 300 ms
 * delay through the main-thread handler. release closes the part, package, editor and engine in
 * that order.
 */
package com.calnefen.recokit.script.iink;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.myscript.iink.Configuration;
import com.myscript.iink.ContentPackage;
import com.myscript.iink.ContentPart;
import com.myscript.iink.Editor;
import com.myscript.iink.Engine;
import com.myscript.iink.IRenderTarget;
import com.myscript.iink.MimeType;
import com.myscript.iink.PointerEvent;
import com.myscript.iink.PointerEventType;
import com.myscript.iink.PointerType;
import com.myscript.iink.Renderer;
import com.myscript.iink.uireferenceimplementation.FontMetricsProvider;
import com.myscript.iink.uireferenceimplementation.FontUtils;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.LogUtils;

import hwr.HwrRecognizer;
import hwr.RecoListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IinkRecognizer implements HwrRecognizer, IRenderTarget {

    private static final String TAG = "ScriptRecongnition";
    /**
     * Most points sent to the editor in one pointerEvents call; a single path longer than this is
     * still sent alone as one batch.
     */
    private static final int MAX_STROKE_BATCH_LENGTH = 10000;
    private static final int MSG_CONVERT_IDLE = 1;
    private static final int IDLE_DELAY_MS = 300;
    private static final int MIN_POINT_COUNT = 2;
    private static final int VIEW_SCALE_X = 9035;
    private static final double PAGE_WIDTH_INCHES = 5.905511811023622;
    private static final int VIEW_SCALE_Y = 12649;
    private static final double PAGE_HEIGHT_INCHES = 8.26771653543307;

    private static final int VIEW_WIDTH = 1080;
    private static final int VIEW_HEIGHT = 1512;

    private static final float PEN_PRESSURE = 0.16078432F;
    private static final int EVENT_TIMESTAMP = 74378325;

    // DrawingPath pen type of an eraser stroke
    private static final int PEN_TYPE_ERASER = 4;

    File contentFile;
    private ContentPart currentPart;


    private ContentPackage contentPackage;
    /**
     * Static, so every instance shares one engine; it is created only when null and is closed and
     * reset to null by release.
     */
    private static Engine engine;

    private Context context;
    private Configuration configuration;

    private File lastFile;

    private Editor editor;

    private RecoListener resultListener;

    private RecoExecutor executor;

    String partType = "Text";

    private Map<String, Typeface> fontMap = new HashMap<>();

    /**
     * Runs on the main thread. MSG_CONVERT_IDLE is posted 300 ms after a conversion that did not
     * wait for idle, and it repeats that conversion with waiting and with the result reported.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONVERT_IDLE: {
                    LogUtils.error(TAG, "convertWaitForIdle-----------------------------------");
                    convertAsync(true, true);
                }
                break;
            }
        }
    };

    /**
     * Sends one path straight to the editor on the caller's thread: a DOWN at the first point, a
     * MOVE for each interior point, then an UP at the last point. With 5 points the array holds 3
     * MOVEs, for indices 1 to 3. Every event carries the fixed EVENT_TIMESTAMP and PEN_PRESSURE,
     * not the point's own time or pressure.
     */
    private void addPathEvents(com.calnefen.recokit.aidl.DrawingPath path, int pointCount, PointerType pointerType) {
        if (path.isPointListNull()) {
            LogUtils.error(TAG, "addPathByPointEvents: path is empty!!!");
            return;
        }

        Point firstPoint = path.getFirstPoint();
        Point lastPoint = path.getLastPoint();

        pointerDown(firstPoint.x, firstPoint.y, firstPoint.time, pointerType, firstPoint.p);
        // A single point gives a DOWN and an UP at the same spot; the array below would have a
        // negative size for one point and zero length for two.
        if (pointCount == MIN_POINT_COUNT || pointCount == 1) {
            // 只有一两个点，直接抬笔
            pointerUp(lastPoint.x, lastPoint.y, lastPoint.time, pointerType, lastPoint.p);
            return;
        }

        PointerEvent[] pointerEvents = new PointerEvent[pointCount - 2];
        for (int index = 1; index < pointCount - 1; index++) {

            Point point = path.getPoints().get(index);
            pointerEvents[index - 1] = new PointerEvent(
                    PointerEventType.MOVE, point.x, point.y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, 0);

        }
        editor.pointerEvents(pointerEvents, false);
        pointerUp(lastPoint.x, lastPoint.y, lastPoint.time, pointerType, lastPoint.p);
    }

    /**
     * Drops paths with fewer than 2 points, then walks the rest in runs. A run ends where pen and
     * eraser switch or where adding the next path would exceed MAX_STROKE_BATCH_LENGTH, and each
     * run is handed to sendPointerEvents. For example pen(100), pen(50), eraser(20) gives run 0..2
     * as pen with 150 points and batch false, then run 2..3 as eraser with 20 points and batch
     * true.
     */
    private void convertStrokes(final List<DrawingPath> paths) {

        LogUtils.error(TAG, "LENGTH:" + paths.size());
        List<DrawingPath> strokePaths = new ArrayList<>(50);
        if (paths.size() > 0) {
            final int length = paths.size();
            // 过滤非法 path
            for (int i = 0; i < length; i++) {
                final DrawingPath drawingPath = paths.get(i);
                if (drawingPath.getPointCount() > 1) {
                    strokePaths.add(paths.get(i));
                }
            }
        }
        final int size = strokePaths.size();
        if (size > 0) {
            // Holds the type of the run being built; it flips when a path of the other type ends
            // that run.
            final boolean[] isEraser = new boolean[1];
            isEraser[0] = strokePaths.get(0).getPaintType() == PEN_TYPE_ERASER;
            // 当前这一段笔画是否为擦除
            boolean segmentEraser = isEraser[0];
            // 是否已处理到最后一笔
            boolean batch = false;
            int i = 0;
            int end = 0;

            while (i < size) {
                int currentCount = 0;
                int j = i;
                while (j < size) {
                    final DrawingPath drawingPath = strokePaths.get(j);
                    final boolean isEraserTemp = drawingPath.getPaintType() == PEN_TYPE_ERASER;
                    if (isEraserTemp) {
                        // 擦除
                        if (!isEraser[0]) {
                            // The type changes here. segmentEraser is set to the type of the run
                            // that is ending, not of path j, so the run sent is marked correctly.
                            end = j;
                            isEraser[0] = true;
                            segmentEraser = false;
                            break;
                        } else {
                            segmentEraser = true;
                        }

                    } else {
                        if (isEraser[0]) {
                            end = j;
                            isEraser[0] = false;
                            segmentEraser = true;
                            break;
                        } else {
                            segmentEraser = false;
                        }
                    }

                    // The currentCount > 0 check always lets a run hold at least one path, so the
                    // loop moves on even when one path alone is over the limit.
                    if (currentCount > 0 && drawingPath.getPointCount() + currentCount > MAX_STROKE_BATCH_LENGTH) {
                        LogUtils.error(TAG, "截断:" + i + "+" + j);
                        end = j;

                        break;
                    }
                    // 未遇到擦写模式变更
                    currentCount = currentCount + drawingPath.getPointCount();
                    // Once the last path is counted, the run reaches the end of the list; end is
                    // then set to size below and the outer loop stops.
                    if (j == size - 1) {
                        batch = true;
                    }
                    j++;
                }

                if (batch) {
                    end = size;
                }

                if (currentCount == 0) {
                    return;
                }

                sendPointerEvents(strokePaths, i, end, currentCount, segmentEraser, batch);

                i = end;
                end = i;
            }

        } else {
            if (resultListener!=null) {
                resultListener.onSuccess("");
            }
        }

    }

    /**
     * Builds one DOWN/MOVE/UP event array over paths start to end-1. currentCount must equal the
     * sum of their point counts, because each path's events start at the running offset
     * currentIndex. Every path has at least 2 points, so its DOWN and UP are separate entries.
     */
    private void sendPointerEvents(List<DrawingPath> paths, int start, int end, int currentCount, boolean isEraser, boolean batch) {
        // 批量处理
        PointerEvent[] pointerEvents = new PointerEvent[currentCount];
        PointerType pointerType = PointerType.PEN;
        // Before erasing, the ink already written is recognized without telling the listener, so
        // the erase acts on recognized content.
        if (isEraser) {
            // 如果是橡皮擦，要先把原来的转成文字
            convertSync(true, false);
            pointerType = PointerType.ERASER;
        }

        int currentIndex = 0;
        for (int k = start; k < end; k++) {
            final DrawingPath path = paths.get(k);
            for (int index = 0; index < path.getPointCount(); ++index) {
                final Point point = path.getPoints().get(index);

                if (index == 0) {
                    pointerEvents[index + currentIndex] = new PointerEvent(
                            PointerEventType.DOWN, point.x, point.y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, 0);
                } else if (index == path.getPointCount() - 1) {

                    pointerEvents[index + currentIndex] = new PointerEvent(
                            PointerEventType.UP, point.x, point.y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, 0);

                } else {

                    pointerEvents[index + currentIndex] = new PointerEvent(
                            PointerEventType.MOVE, point.x, point.y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, 0);

                }
            }
            currentIndex = currentIndex + path.getPointCount();
        }
        try {
            editor.pointerEvents(pointerEvents, false);
        } catch (Exception e) {
            LogUtils.error(TAG, "pointerEvents Exception:" + e.getMessage());
        }
        // Only the last run reports text to the listener; earlier eraser runs are converted
        // silently so later runs see the updated content.
        if (batch) {
            // 笔画批量提交完毕，立即转换
           convertSync(true, true);
        } else {
            // 笔画未提交完毕，如果是擦除模式，将已写的部分转换,不通知结果
            if (isEraser) {
                convertSync(true, false);
            }
        }
    }

    /**
     * Export runs on a pool thread. When it does not wait for idle, any pending idle message is
     * removed first, so calls made within 300 ms leave just one follow-up conversion. That
     * follow-up calls this method with waitIdle true, so it does not schedule another.
     */
    private void convertAsync(final boolean waitIdle, final boolean notifyResult) {
        if (executor == null) {
            return;
        }
        executor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // 转换在这个线程中
                exportText(waitIdle, notifyResult);
            }
        });

        if (!waitIdle) {
            handler.removeMessages(MSG_CONVERT_IDLE);
            // 延迟后再做一次等待空闲的转换
            Message idleMessage = handler.obtainMessage(MSG_CONVERT_IDLE);
            handler.sendMessageDelayed(idleMessage, IDLE_DELAY_MS);
        }
    }

    /**
     * Same as convertAsync, but the export runs on the caller's thread and blocks it while the
     * editor waits for idle.
     */
    private void convertSync(boolean waitIdle, boolean notifyResult) {
        LogUtils.error(TAG, "convertWaitForIdleNotSwitchThread");
        exportText(waitIdle, notifyResult);

        if (!waitIdle) {
            handler.removeMessages(MSG_CONVERT_IDLE);
            // 延迟后再做一次等待空闲的转换
            Message idleMessage = handler.obtainMessage(MSG_CONVERT_IDLE);
            handler.sendMessageDelayed(idleMessage, IDLE_DELAY_MS);
        }
    }

    /**
     * The package is created only on the first call. Later calls add new parts to that same
     * package even though contentFile is given a new name. The old part is closed only after the
     * editor has moved to the new one, and any exception is printed and then ignored.
     */
    private void createPart() {
        try {
            String partName = nextFileName();
            contentFile = new File(context.getFilesDir(), partName);
            if (contentPackage == null) {
                contentPackage = editor.getEngine().createPackage(contentFile);
            }
            ContentPart previousPart = currentPart;
            currentPart = contentPackage.createPart(partType);
            editor.setPart(currentPart);
            if (previousPart != null) {
                previousPart.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Waiting for idle lets recognition finish before the root block is exported as plain text.
     * Success is reported on the current thread (the pool or the caller), and an error is posted
     * to the main handler. It returns with nothing done after release, because the editor is then
     * null.
     */
    private void exportText(final boolean waitIdle, boolean notifyResult) {
        LogUtils.error(TAG, "识别start:" + Thread.currentThread());

        if (editor == null) {
            return;
        }
        final long start = System.currentTimeMillis();
        if (waitIdle) {
            editor.waitForIdle();
        }

        try {
            final String result = editor.export_(editor.getRootBlock(), MimeType.TEXT);
            LogUtils.error(TAG, result);
            final long cost = System.currentTimeMillis() - start;
            LogUtils.error(TAG, "识别cost : " + cost);
            LogUtils.error(TAG, "end:" + Thread.currentThread());

            if (!notifyResult) {
                return;
            }

            if (resultListener != null) {
                resultListener.onSuccess(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onError();
                    }
                }
            });
        }

    }


    /**
     * Maps each font name under assets/fonts to its Typeface; recognizeImage calls this before
     * building FontMetricsProvider, so the map is already filled. Files with no readable name or
     * typeface are skipped.
     */
    private void loadFonts() {
        final AssetManager assets = context.getApplicationContext().getAssets();
        try {
            for (final String asset : assets.list("fonts")) {
                final String path = "fonts" + File.separatorChar + asset;
                final String font = FontUtils.getFontName(assets, path);
                final Typeface typeface = Typeface.createFromAsset(assets, path);
                if (font != null && typeface != null) {
                    fontMap.put(font, typeface);
                }
            }
        } catch (final IOException ex) {
            LogUtils.error(TAG, "Failed to list fonts from assets");
        }
    }

    /**
     * Tries File1.iink, File2.iink and so on until a name is neither in the files directory nor
     * equal to lastFile's name. For example, with File1 and File2 present it returns File3.iink.
     */
    private String nextFileName() {
        int fileNumber = 0;
        while (true) {
            ++fileNumber;
            final String name = "File" + fileNumber + ".iink";
            File file = (new File(context.getFilesDir(), name));
            if ((!file.exists()) && (lastFile == null || !lastFile.getName().equals(name))) {
                return name;
            }
        }
    }

    private void pointerDown(float x, float y, long timeStamp, PointerType pointerType, int pressure) {
        final int id = 0;
        editor.pointerDown(x, y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, id);
    }

    private void pointerMove(float x, float y, long timeStamp, PointerType pointerType, int pressure) {
        final int id = 0;
        editor.pointerMove(x, y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, id);
    }

    private void pointerUp(float x, float y, long timeStamp, PointerType pointerType, int pressure) {
        final int id = 0;
        editor.pointerUp(x, y, EVENT_TIMESTAMP, PEN_PRESSURE, pointerType, id);
    }

    /**
     * Must run before any other method that uses editor or configuration. If engine creation
     * fails, the error goes to onProgress and no editor is built. Config files are searched inside
     * the APK assets first, then in the files directory.
     */
    @Override
    public void recognizeImage(Context context, byte[] Certificate, String language) {
        this.context = context;

        if (Certificate == null) {
            LogUtils.error(TAG, "use default Certificate!!!");
            Certificate = Certificates.getCertificate();
        }

        LogUtils.error(TAG, "LANGUAGE:" + language);

        if (engine == null) {
            try {
                engine = Engine.create(Certificate);
                LogUtils.error(TAG, "engine create");
            } catch (Exception e) {
                if (resultListener != null) {
                    resultListener.onProgress(e.getMessage());
                }
                return;
            }
        }

        // Each call builds a new executor and editor, but the static engine is reused.
        executor = new RecoExecutor();
        configuration = engine.getConfiguration();
        final String confPath = "zip://" + context.getPackageCodePath() + "!/assets/conf";
        final String confSandboxPath = context.getFilesDir() + "/lang/" + "recognition-assets/conf";
        configuration.setStringArray("configuration-manager.search-path", new String[]{confPath, confSandboxPath});
        String tmpPath = context.getFilesDir().getPath() + File.separator + "tmp";
        configuration.setString("content-package.temp-folder", tmpPath);
        configuration.setBoolean("text.guides.enable", false);

        if (!TextUtils.isEmpty(language)) {
            configuration.setString("lang", language);
        }

        configuration.setBoolean("export.jiix.text.chars", true);

        // Create the renderer and editor
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        loadFonts();

        // This object is the render target, and both invalidate methods do nothing, so the
        // renderer draws nowhere visible.
        Renderer renderer = engine.createRenderer(metrics.xdpi, metrics.ydpi, this);
        editor = engine.createEditor(renderer);
        editor.setViewSize(VIEW_WIDTH, VIEW_HEIGHT);

        final FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(metrics, fontMap);
        editor.setFontMetricsProvider(fontMetricsProvider);


        createPart();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void clear() {
        if (editor != null) {
            editor.clear();
        }

    }

    /**
     * Needs recognizeImage to have set configuration first. A new part is then created and the
     * previous one closed.
     */
    @Override
    public void loadModel(String language) {
        LogUtils.info(TAG, "setRecoLanguage:" + language);
        configuration.setString("lang", language);
        //  recreate Part
        createPart();
    }

    /**
     * Exports and reports text on the caller's thread only when the editor is already idle;
     * otherwise nothing happens.
     */
    @Override
    public void start() {
        if (editor.isIdle()) {
            // 强制转换
            convertSync(true, true);
        }
    }

    /**
     * Exports right away without waiting, then again 300 ms later with waiting, so the listener
     * can receive two results.
     */
    @Override
    public void stop() {
        // 异步转换，并延迟进行一次等待空闲的转换
        convertAsync(false, true);
    }


    @Override
    public void invalidate(Renderer renderer, int i, int i1, int i2, int i3, EnumSet<LayerType> enumSet) {

    }

    @Override
    public void invalidate(Renderer renderer, EnumSet<LayerType> enumSet) {

    }

    /**
     * convertStrokes runs on a pool thread; nothing is queued if recognizeImage has not yet
     * created the executor.
     */
    @Override
    public void addPaths(List<DrawingPath> paths) {
        if (paths != null && executor != null) {
            executor.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    convertStrokes(paths);
                    LogUtils.error(TAG, "总耗时: " + (System.currentTimeMillis() - start));
                }
            });
        }
    }

    @Override
    public void addPath(DrawingPath path) {
        if (path != null) {
            ArrayList<Point> points = path.getPoints();
            if (points != null) {
                int pointCount = points.size();
                if (pointCount < 1) {
                    return;
                }

                PointerType pointerType = PointerType.PEN;
                if (path.getPaintType() == PEN_TYPE_ERASER) {
                    pointerType = PointerType.ERASER;
                }

                addPathEvents(path, pointCount, pointerType);
            }
        }
    }

    @Override
    public void registerOnResultListener(RecoListener listener) {
        resultListener = listener;
    }

    /**
     * Part before package before editor; the editor is detached from its part before closing. The
     * engine is reset so the next recognizeImage creates a new one, and pending idle messages are
     * removed so no delayed conversion runs afterwards.
     */
    @Override
    public void release() {
        LogUtils.error(TAG, "release");
        if (resultListener != null) {
            resultListener = null;
        }

        if (currentPart != null) {
            currentPart.close();
            currentPart = null;
        }
        if (contentPackage != null) {
            contentPackage.close();
            contentPackage = null;
        }

        if (editor != null) {
            editor.setPart(null);
            editor.close();
            editor = null;
        }

        if (engine != null && !engine.isClosed()) {
            engine.close();
            engine = null;
        }

        if (handler != null) {
            handler.removeMessages(MSG_CONVERT_IDLE);
        }
    }
}
