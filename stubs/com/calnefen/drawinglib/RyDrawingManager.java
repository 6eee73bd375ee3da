/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. It plays ONE board (name BOARD_NAME, address BOARD_ADDRESS) with the members the
 * app calls. The board keeps its state in memory: nickname, bound uid and password, work mode,
 * battery and the offline pages it holds. Every reply goes to the listener the app set, posted on the
 * main looper LINK_MS later, as over a radio link; a command sent while not connected gets no reply
 * (there is no link to carry it).
 *
 * Codes: priority 10000 = success (0 = good page for page data); result 0 = OK, 1 = refused;
 * security state 0 = bound to a user, 0xFF = unbound (public); connection state 0 disconnected,
 * 1 connecting, 2 connected; work mode 0 real time (the pen's points go to the app as they come; the
 * app calls this mode "offline": nothing is kept on the board), 1 files sync (the board keeps what is
 * written as pages, which the app then syncs). The app reads mode 0 as "switch to files sync before
 * reading pages" (GalleryPresenter, TouchInterceptFragment), so files sync is never mode 0.
 *
 * Page bytes (syncPageData, parseRawDataToPointList): 20 bytes a point, big-endian:
 * int x, int y, int pressure, long time.
 *
 * What the pen and the buttons do comes in through the "board side" methods at the end (penPoint,
 * storePage, pressButtonA/B, pressImportantButton, setBattery, setFirmwareVersion, resetBoard),
 * which the start command and the tests call.
 */
package com.calnefen.drawinglib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calnefen.drawinglib.adapter.PushEventListenerAdapter;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;

public class RyDrawingManager {
    public static final String BOARD_NAME = "WB-602113";
    public static final String BOARD_ADDRESS = "C8:3F:26:60:21:13";
    private static final String BOARD_SERIAL = "WB60211300001";
    private static final String FIRMWARE_VERSION = "1.0.3";
    private static final int DEVICE_TYPE = 1;
    private static final int HARDWARE_REVISION = 1;
    /** Flash for pages, in bytes. */
    private static final int STORAGE_SIZE = 16 * 1024 * 1024;

    private static final int SUCCESS = 10000;
    private static final int RESULT_OK = 0;
    private static final int RESULT_REFUSED = 1;
    private static final int SECURITY_BOUND = 0;
    private static final int SECURITY_UNBOUND = 0xFF;
    /** IUpdateListener.onError: the board is not connected. */
    private static final int ERROR_NOT_CONNECTED = 1;

    /** A command's reply, a push or a pen point takes this long over the link. */
    private static final long LINK_MS = 20;

    private static final int POINT_BYTES = 20;
    private static final int LOW_POWER_LEVEL = 10;
    private static final int CHUNK = 4096;

    private static RyDrawingManager instance;

    private IDrawingServiceConnectionListener connectionListener;
    private IScanListener scanListener;
    private IDrawingBusinessListener businessListener;
    private PushEventListenerAdapter pushListener;
    private ISecurityConnListener securityListener;
    private IDrawingDataListener dataListener;
    private final List<DfuProgressListener> dfuListeners = new CopyOnWriteArrayList<>();

    private Context context;
    private BroadcastReceiver adapterReceiver;
    private Handler handler;

    private int connectionState;
    private BleDevice connectedDevice;
    private boolean scanning;
    private boolean autoScanning;
    private Runnable scanEnd;
    private boolean dfuMode;

    // The board's own state.
    private String nickname;
    private String boundUid;
    private String password;
    private boolean modifyPwdAllowed;
    private int workMode = 1;
    private int battery = 80;
    /** The firmware the board runs (getDeviceDescInfo, getFirmwareVersion). */
    private String firmwareVersion = FIRMWARE_VERSION;
    private boolean charging;
    private final List<Page> pages = new ArrayList<>();
    private Page openPage;
    private boolean inkOnPage;

    private static class Page {
        final List<PointData.Point> points = new ArrayList<>();
        boolean important;
    }

    public static synchronized RyDrawingManager getInstance() {
        if (instance == null) {
            instance = new RyDrawingManager();
        }
        return instance;
    }

    /** Listens to the phone's Bluetooth adapter, as the SDK does, and reports its state changes. */
    public void init(Context context) {
        unregisterAdapterReceiver();
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        adapterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                int previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    stopLeScan();
                    disconnectDevice();
                }
                if (scanListener != null) {
                    scanListener.onBluetoothConnectionStateChange(previous, state);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(adapterReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(adapterReceiver, filter);
        }
    }

    public void destroy() {
        stopLeScan();
        disconnectDevice();
        unregisterAdapterReceiver();
    }

    private void unregisterAdapterReceiver() {
        if (adapterReceiver != null) {
            try {
                context.unregisterReceiver(adapterReceiver);
            } catch (IllegalArgumentException ignored) {
                // already gone with its context
            }
            adapterReceiver = null;
        }
    }

    public void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener listener) {
        connectionListener = listener;
    }

    public void setLeScanListener(IScanListener listener) {
        scanListener = listener;
    }

    public void setDrawingBusinessListener(IDrawingBusinessListener listener) {
        businessListener = listener;
    }

    public void setPushEventListener(PushEventListenerAdapter listener) {
        pushListener = listener;
    }

    public void setSecurityConnListener(ISecurityConnListener listener) {
        securityListener = listener;
    }

    public void setDrawingDataListener(IDrawingDataListener listener) {
        dataListener = listener;
    }

    /** The SDK's debug switch (DebugActivity); this stand-in has nothing to log or keep. */
    public void enableDebugMode(boolean enable) {
    }

    // ---- scan ----

    public boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isLeScanning() {
        return scanning;
    }

    public boolean isAutoScanning() {
        return autoScanning;
    }

    public void startScanRyDrawingDevice(int timeoutMs) {
        startScan(null, timeoutMs);
    }

    /** Scans until the board with this address is seen (the app then connects) or the time is up. */
    public void startAutoScanRyDrawingDeviceByMac(String mac, int timeoutMs) {
        startScan(mac, timeoutMs);
    }

    private void startScan(final String mac, int timeoutMs) {
        if (scanEnd != null) {
            handler().removeCallbacks(scanEnd);
        }
        scanning = true;
        autoScanning = mac != null;
        post(() -> scanListener, IScanListener::onLeScanStart);
        // A connected board does not advertise.
        final boolean found = connectionState == 0 && (mac == null || BOARD_ADDRESS.equalsIgnoreCase(mac));
        if (found) {
            post(() -> {
                if (scanning && scanListener != null) {
                    scanListener.onDeviceFound(boardDevice(), -58, scanRecord());
                }
            });
        }
        scanEnd = () -> {
            scanEnd = null;
            if (scanning) {
                scanning = false;
                autoScanning = false;
                if (scanListener != null) {
                    scanListener.onLeScanEnd();
                }
            }
            if (mac != null && !found && connectionListener != null) {
                connectionListener.onNoDeviceFoundByMacError(mac);
            }
        };
        handler().postDelayed(scanEnd, timeoutMs);
    }

    public void stopLeScan() {
        if (scanEnd != null) {
            handler().removeCallbacks(scanEnd);
            scanEnd = null;
        }
        if (scanning) {
            scanning = false;
            autoScanning = false;
            post(() -> scanListener, IScanListener::onLeScanEnd);
        }
    }

    // ---- connection ----

    public void connectDevice(BluetoothDevice device) {
        if (device != null && BOARD_ADDRESS.equalsIgnoreCase(device.getAddress())) {
            connect();
        } else {
            post(() -> connectionListener, IDrawingServiceConnectionListener::onDrawingServiceNotFoundError);
        }
    }

    public void connectDeviceByName(final String name, int scanTimeout) {
        if (BOARD_NAME.equals(name)) {
            connect();
        } else {
            handler().postDelayed(() -> {
                if (connectionListener != null) {
                    connectionListener.onConnectDeviceByNameTimeout(name);
                }
            }, scanTimeout);
        }
    }

    private void connect() {
        if (connectionState != 0) {
            return;
        }
        connectionState = 1;
        post(() -> connectionListener, l -> l.onDrawingServiceStateChange(0, 1));
        post(() -> {
            if (connectionState != 1) {
                return;
            }
            connectedDevice = new BleDevice(BOARD_NAME, BOARD_ADDRESS);
            connectedDevice.setNickname(nickname);
            modifyPwdAllowed = false;
            connectionState = 2;
            post(() -> connectionListener, l -> l.onDrawingServiceStateChange(0, 2));
            // On connecting, the SDK reads the board's work mode.
            toBusiness(l -> l.onGetDeviceWorkingModeResponse(SUCCESS, workMode));
        });
    }

    public void disconnectDevice() {
        if (connectionState == 0) {
            return;
        }
        connectionState = 0;
        connectedDevice = null;
        dfuMode = false;
        post(() -> connectionListener, l -> l.onDrawingServiceStateChange(0, 0));
    }

    public int getRyConnectionState() {
        return connectionState;
    }

    public boolean doesSupportSecurityConnection() {
        return true;
    }

    public BleDevice getBleDevice(BluetoothDevice device) {
        if (connectedDevice != null && connectedDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
            return connectedDevice;
        }
        return new BleDevice(device.getName(), device.getAddress());
    }

    public BleDevice getConnectedBleDevice() {
        return connectionState == 2 ? connectedDevice : null;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectionState == 2 ? boardDevice() : null;
    }

    public String getFirmwareVersion() {
        return connectionState == 2 ? firmwareVersion : null;
    }

    // ---- board commands ----

    public void getBatteryInfo() {
        final int level = battery;
        final int charge = charging ? 1 : 0;
        toBusiness(l -> l.onGetBatteryInfoResponse(SUCCESS, level, charge));
    }

    public void getDeviceDescInfo() {
        final String version = firmwareVersion;
        toBusiness(l -> l.onGetDeviceVersionResponse(SUCCESS, BOARD_SERIAL, version, DEVICE_TYPE,
                HARDWARE_REVISION));
    }

    /**
     * The storage reply: first the pages the board holds (onGetPageSizeResponse: the page the pen is
     * on, the number of stored pages), then the bytes of its flash: total, free, used by the pages.
     */
    public void getDeviceStorageInfo() {
        final int used = usedBytes();
        final int count = pages.size();
        final int current = openPage != null ? pages.indexOf(openPage) : count;
        toBusiness(l -> l.onGetPageSizeResponse(SUCCESS, current, count));
        toBusiness(l -> l.onGetStorageInfoResponse(SUCCESS, STORAGE_SIZE, STORAGE_SIZE - used, used));
    }

    public void switchToFilesSyncMode() {
        setWorkMode(1);
    }

    public void switchToRealTimeMode() {
        setWorkMode(0);
    }

    private void setWorkMode(final int mode) {
        if (connectionState != 2) {
            return;
        }
        workMode = mode;
        toBusiness(l -> l.onDrawingWorkModeChange(SUCCESS, mode));
    }

    /** Sends page index in chunks (progress in bytes of that page), then the page itself. */
    public void syncPageData(final int index, final IConnectionManager.OnProgressChangeListener listener) {
        if (index < 0 || index >= pages.size()) {
            toBusiness(l -> l.onGetPageDataResponse(RESULT_REFUSED, null, index, 0));
            return;
        }
        final byte[] bytes = encode(pages.get(index).points);
        toBusiness(l -> {
            if (listener != null) {
                for (int sent = 0; sent < bytes.length; ) {
                    sent = Math.min(bytes.length, sent + CHUNK);
                    listener.onProgressChange(sent, bytes.length);
                }
            }
            l.onGetPageDataResponse(0, bytes, index, bytes.length);
        });
    }

    public boolean isPageImportant(int index) {
        return index >= 0 && index < pages.size() && pages.get(index).important;
    }

    public void removeAllPage() {
        if (connectionState != 2) {
            return;
        }
        pages.clear();
        openPage = null;
        inkOnPage = false;
        toBusiness(l -> l.onRemoveAllPageResponse(SUCCESS));
    }

    /** Reads page bytes (see the top of this file); null when they are not whole points. */
    public List<PointData.Point> parseRawDataToPointList(byte[] bytes) {
        if (bytes == null || bytes.length % POINT_BYTES != 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        List<PointData.Point> points = new ArrayList<>(bytes.length / POINT_BYTES);
        while (buffer.hasRemaining()) {
            points.add(point(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getLong()));
        }
        return points;
    }

    private static byte[] encode(List<PointData.Point> points) {
        ByteBuffer buffer = ByteBuffer.allocate(points.size() * POINT_BYTES);
        for (PointData.Point p : points) {
            buffer.putInt(p.x).putInt(p.y).putInt(p.pressure).putLong(p.time);
        }
        return buffer.array();
    }

    private int usedBytes() {
        int used = 0;
        for (Page page : pages) {
            used += page.points.size() * POINT_BYTES;
        }
        return used;
    }

    // ---- security ----

    public void requestSecurityState() {
        final int state = boundUid != null ? SECURITY_BOUND : SECURITY_UNBOUND;
        toSecurity(l -> l.onRequestSecurityStateResponse(SUCCESS, state));
    }

    public void requestVerifyUid(String uid) {
        final boolean ok = boundUid != null && boundUid.equals(uid);
        toSecurity(l -> l.onRequestVerifyUidResponse(SUCCESS, result(ok)));
    }

    public void requestVerifyPwd(String pwd) {
        final boolean ok = password == null || password.equals(pwd);
        toSecurity(l -> l.onRequestVerifyPwdResponse(SUCCESS, result(ok)));
    }

    /** Binds an unbound board (or rebinds its own user) and sets its password. */
    public void requestBindDevice(String uid, String pwd) {
        final boolean ok = !isEmpty(uid) && !isEmpty(pwd) && (boundUid == null || boundUid.equals(uid));
        if (ok && connectionState == 2) {
            boundUid = uid;
            password = pwd;
        }
        toSecurity(l -> l.onRequestBindDeviceResponse(SUCCESS, result(ok)));
    }

    /** Unbinds the board (public mode) when the password matches. */
    public void requestUnbindDevice(String pwd) {
        final boolean ok = boundUid == null || password.equals(pwd);
        if (ok && connectionState == 2) {
            boundUid = null;
            password = null;
        }
        toSecurity(l -> l.onRequestUnbindDeviceResponse(SUCCESS, result(ok)));
    }

    /** First step of a password change: the current password; acknowledgeModifyPwd gives the new one. */
    public void requestModifyPwd(String oldPwd) {
        final boolean ok = password != null && password.equals(oldPwd);
        modifyPwdAllowed = ok && connectionState == 2;
        toSecurity(l -> l.onRequestModifyPwdResponse(SUCCESS, result(ok)));
    }

    public void acknowledgeModifyPwd(String newPwd) {
        final boolean ok = modifyPwdAllowed && !isEmpty(newPwd);
        if (ok && connectionState == 2) {
            password = newPwd;
            modifyPwdAllowed = false;
        }
        toSecurity(l -> l.onAcknowledgeModifyPwdResponse(SUCCESS, result(ok)));
    }

    public void requestSetNickName(String name) {
        final boolean ok = !isEmpty(name);
        if (ok && connectionState == 2) {
            nickname = name;
        }
        toSecurity(l -> l.onRequestSetNicknameResponse(SUCCESS, result(ok)));
    }

    private static int result(boolean ok) {
        return ok ? RESULT_OK : RESULT_REFUSED;
    }

    // ---- firmware update ----

    /** With a listener: the board restarts in its update mode; null leaves that mode. */
    public void switchToDFUMode(final IUpdateListener listener) {
        if (listener == null) {
            dfuMode = false;
            return;
        }
        if (connectionState != 2) {
            post(() -> listener.onError(ERROR_NOT_CONNECTED));
            return;
        }
        dfuMode = true;
        post(() -> {
            listener.onStartChangeToDFUMode();
            if (businessListener != null) {
                businessListener.onSwitchDFUModeResponse(SUCCESS);
            }
            listener.onEndChangeToDFUMode();
            listener.onDFUDeviceReady(boardDevice());
        });
    }

    public void registerProgressListener(DfuProgressListener listener) {
        if (listener != null && !dfuListeners.contains(listener)) {
            dfuListeners.add(listener);
        }
    }

    public void unregisterProgressListener(DfuProgressListener listener) {
        dfuListeners.remove(listener);
    }

    /** Flashes the package (a zip) to the board in update mode; progress is per zip entry. */
    public void startUpdate(String name, final String address, final String zipPath) {
        post(() -> flash(address, zipPath));
    }

    private void flash(String address, String zipPath) {
        for (DfuProgressListener l : dfuListeners) {
            l.onDeviceConnecting(address);
        }
        if (!dfuMode || connectionState != 2 || !BOARD_ADDRESS.equalsIgnoreCase(address)) {
            dfuError(address, DfuBaseService.ERROR_DEVICE_DISCONNECTED, "no board in update mode at " + address);
            return;
        }
        for (DfuProgressListener l : dfuListeners) {
            l.onDeviceConnected(address);
            l.onDfuProcessStarting(address);
            l.onDfuProcessStarted(address);
        }
        File file = new File(zipPath);
        if (!file.isFile()) {
            dfuError(address, DfuBaseService.ERROR_FILE_NOT_FOUND, "no file " + zipPath);
            return;
        }
        String flashed = firmwareVersion;
        try (ZipFile zip = new ZipFile(file)) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            if (entries.isEmpty()) {
                dfuError(address, DfuBaseService.ERROR_FILE_INVALID, "empty package");
                return;
            }
            byte[] buffer = new byte[CHUNK];
            for (int i = 0; i < entries.size(); i++) {
                try (InputStream in = zip.getInputStream(entries.get(i))) {
                    while (in.read(buffer) > 0) {
                        // written to the board's flash
                    }
                }
                if (entries.get(i).getName().equals("manifest.json")) {
                    // the package's manifest names the firmware version the board runs after it
                    JsonObject manifest = new JsonParser().parse(new String(
                            zip.getInputStream(entries.get(i)).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    flashed = manifest.has("version") ? manifest.get("version").getAsString() : flashed;
                }
                int percent = (i + 1) * 100 / entries.size();
                for (DfuProgressListener l : dfuListeners) {
                    l.onProgressChanged(address, percent, 0f, 0f, 1, 1);
                }
            }
        } catch (ZipException e) {
            dfuError(address, DfuBaseService.ERROR_FILE_INVALID, e.getMessage());
            return;
        } catch (IOException e) {
            dfuError(address, DfuBaseService.ERROR_FILE_IO_EXCEPTION, e.getMessage());
            return;
        }
        dfuMode = false;
        firmwareVersion = flashed;
        for (DfuProgressListener l : dfuListeners) {
            l.onFirmwareValidating(address);
            l.onDeviceDisconnecting(address);
            l.onDeviceDisconnected(address);
            l.onDfuCompleted(address);
        }
    }

    private void dfuError(String address, int error, String message) {
        for (DfuProgressListener l : dfuListeners) {
            l.onError(address, error, DfuBaseService.ERROR_TYPE_OTHER, message);
        }
    }

    // ---- board side: what the pen and the buttons do (start command, tests) ----

    /**
     * The pen at (x, y) with pressure (0 = lifted). Connected in real-time mode (0), the point goes
     * to the IDrawingDataListener; otherwise the board stores it on its current offline page.
     */
    public void penPoint(final int x, final int y, final int pressure) {
        final long t = System.currentTimeMillis();
        if (pressure > 0) {
            inkOnPage = true;
        }
        if (connectionState == 2 && workMode == 0) {
            post(() -> dataListener, l -> l.onDrawingDataChange(x, y, pressure, t));
            return;
        }
        if (usedBytes() + POINT_BYTES > STORAGE_SIZE) {
            toPush(PushEventListenerAdapter::onStorageFullEvent);
            return;
        }
        if (openPage == null) {
            if (pressure == 0) {
                return;
            }
            openPage = new Page();
            pages.add(openPage);
        }
        openPage.points.add(point(x, y, pressure, t));
    }

    /**
     * Puts a whole written page on the board, each row {x, y, pressure}, 10 ms apart. Returns its
     * index, or -1 when the flash is full.
     */
    public int storePage(int[][] points, boolean important) {
        if (usedBytes() + points.length * POINT_BYTES > STORAGE_SIZE) {
            toPush(PushEventListenerAdapter::onStorageFullEvent);
            return -1;
        }
        Page page = new Page();
        page.important = important;
        long t = System.currentTimeMillis();
        for (int[] p : points) {
            page.points.add(point(p[0], p[1], p[2], t));
            t += 10;
        }
        pages.add(page);
        openPage = null;
        inkOnPage = false;
        return pages.size() - 1;
    }

    /** Button A: the app syncs the offline pages. */
    public void pressButtonA() {
        toPush(PushEventListenerAdapter::onButtonAClick);
    }

    /** Button B: a new page, when something was written since the last one. */
    public void pressButtonB() {
        toPush(PushEventListenerAdapter::onButtonBClick);
        if (inkOnPage) {
            inkOnPage = false;
            openPage = null;
            final int count = pages.size();
            toPush(l -> l.onCreateNewPageEvent(count, count));
        }
    }

    /** The key-note button: marks the current page important. */
    public void pressImportantButton() {
        int index = pages.size();
        if (openPage != null) {
            openPage.important = true;
            index = pages.indexOf(openPage);
        }
        final int i = index;
        toPush(l -> l.onNoteInfoPushEvent(i, 1, null));
    }

    /** The firmware version ("x.y.z") the board runs from now on, as after an update. */
    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** The board warns at LOW_POWER_LEVEL percent or less while not charging. */
    public void setBattery(final int percent, boolean charging) {
        battery = percent;
        this.charging = charging;
        if (percent <= LOW_POWER_LEVEL && !charging) {
            toPush(l -> l.onLowPowerEvent(percent));
        }
    }

    /** Back to a new board out of its box, without a link; the app's listeners stay set. */
    public void resetBoard() {
        handler().removeCallbacksAndMessages(null);
        connectionState = 0;
        connectedDevice = null;
        scanning = false;
        autoScanning = false;
        scanEnd = null;
        dfuMode = false;
        nickname = null;
        boundUid = null;
        password = null;
        modifyPwdAllowed = false;
        workMode = 1;
        battery = 80;
        charging = false;
        firmwareVersion = FIRMWARE_VERSION;
        pages.clear();
        openPage = null;
        inkOnPage = false;
    }

    // ---- helpers ----

    // Replies travel over the link: none while not connected.
    private void toBusiness(Consumer<IDrawingBusinessListener> call) {
        if (connectionState == 2) {
            post(() -> businessListener, call);
        }
    }

    private void toSecurity(Consumer<ISecurityConnListener> call) {
        if (connectionState == 2) {
            post(() -> securityListener, call);
        }
    }

    private void toPush(Consumer<PushEventListenerAdapter> call) {
        if (connectionState == 2) {
            post(() -> pushListener, call);
        }
    }

    /** Calls the listener set at delivery time, if any, on the main looper, after the link's delay. */
    private <L> void post(Supplier<L> listener, Consumer<L> call) {
        handler().postDelayed(() -> {
            L l = listener.get();
            if (l != null) {
                call.accept(l);
            }
        }, LINK_MS);
    }

    private void post(Runnable r) {
        handler().postDelayed(r, LINK_MS);
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static PointData.Point point(int x, int y, int pressure, long time) {
        PointData.Point p = new PointData.Point();
        p.x = x;
        p.y = y;
        p.pressure = pressure;
        p.time = time;
        return p;
    }

    /** The board as the phone's adapter sees it, with its advertised name. */
    private static BluetoothDevice boardDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(BOARD_ADDRESS);
        // Under Robolectric a remote device has no name until its shadow is given one.
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, BOARD_NAME);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // not under Robolectric
        }
        return device;
    }

    /** Advertising data: flags, then the complete local name. */
    private static byte[] scanRecord() {
        byte[] name = BOARD_NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(5 + name.length);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }
}
