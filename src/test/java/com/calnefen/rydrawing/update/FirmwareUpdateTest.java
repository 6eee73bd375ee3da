/*
 * Runs the firmware update path end to end against the local update server. The board's version
 * reply is captured as a DeviceInfoEvent and passed to DfuUpdateManager's check. The offered
 * package is then downloaded into the cache directory with progress callbacks. Finally the board
 * is switched to DFU mode, and the zip is flashed once the DFU device is ready. The await helper,
 * which polls with real sleeps, is shared with the other update tests in this package.
 */
package com.calnefen.rydrawing.update;

import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.events;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import localserver.UpdateServer;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware update against the update server: the check with the version the board reports, the
 * package's download and its flash to the stand-in board, as the device settings and update
 * screens chain them.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The board manager is a single instance, so calls on it here act on the same board the app
     * code talks to.
     */
    private final RyDrawingManager board = RyDrawingManager.getInstance();

    @Before
    public void setUp() {
        // Order matters: the board is started and the update server installed before connect.
        BoardTestSupport.start();
        UpdateServer.install();
        connect();
    }

    @Test
    public void newerFirmwareIsFoundDownloadedAndFlashedToTheBoard() throws Exception {
        // The server offers 1.0.4 for the version the board reports at first.
        DfuUpdateInfo info = checkWithTheBoardsVersion();
        assertEquals(0, info.returnCode);
        assertEquals("1.0.4", info.data.versionName);
        assertEquals(0x010004, info.data.versionCode);

        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "framework_update.zip");
        List<long[]> downloaded = new ArrayList<>();
        boolean[] complete = {false};
        // Each progress call is kept as bytes read, total length and a done flag of 1 or 0;
        // onError does nothing, so a failed download shows up as await timing out.
        DfuUpdateManager.getInstance().downloadFramework(info.data.downloadUrl,
                (read, length, done) -> downloaded.add(new long[]{read, length, done ? 1 : 0}),
                zip.getPath(), new Observer<Object>() {
                    @Override public void onSubscribe(Disposable d) { }
                    @Override public void onNext(Object o) { }
                    @Override public void onError(Throwable e) { }
                    @Override public void onComplete() { complete[0] = true; }
                });
        await(() -> complete[0]);
        // The last progress entry must have read the whole package and carry done = 1, and the zip
        // file on disk must be exactly that size.
        long[] last = downloaded.get(downloaded.size() - 1);
        assertEquals(info.data.packageSize, last[0]);
        assertEquals(1, last[2]);
        assertEquals(info.data.packageSize, zip.length());

        List<Integer> percents = new ArrayList<>();
        String[] flashed = {null};
        // The listener is registered before DFU mode is asked for, so progress from the start of
        // the flash is caught.
        board.registerProgressListener(new DfuProgressListenerAdapter() {
            @Override public void onProgressChanged(String address, int percent, float speed, float avgSpeed,
                                                    int part, int partsTotal) {
                percents.add(percent);
            }

            @Override public void onDfuCompleted(String address) {
                flashed[0] = address;
            }
        });
        BleManager.getInstance().getDrawingManager().switchToDFUMode(new IUpdateListener() {
            @Override public void onStartChangeToDFUMode() { }
            @Override public void onEndChangeToDFUMode() { }
            @Override public void onError(int error) { }

            // Once the board is in DFU mode, the update is started on the device it reports, using
            // the zip that was just downloaded.
            @Override public void onDFUDeviceReady(BluetoothDevice device) {
                BleManager.getInstance().getDrawingManager()
                        .startUpdate(device.getName(), device.getAddress(), zip.getAbsolutePath());
            }
        });
        // After 100 ms of idle the flash must be done: completed for BOARD_ADDRESS, more than one
        // progress report, and the last one at 100.
        idle(100);
        assertEquals(RyDrawingManager.BOARD_ADDRESS, flashed[0]);
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        assertTrue(percents.size() > 1);
        // the board now reports the flashed version, so no newer firmware is offered
        assertNull(checkWithTheBoardsVersion().data);
    }

    @Test
    public void noneIsOfferedWhenTheBoardIsCurrent() throws Exception {
        // The board is set to report the version the server offers, so the check finds nothing
        // newer: return code 0 and no data.
        board.setFirmwareVersion("1.0.4");
        DfuUpdateInfo info = checkWithTheBoardsVersion();
        assertEquals(0, info.returnCode);
        assertNull(info.data);
    }

    /** The board's version reply, then the check DeviceSettingActivity makes with it. */
    private DfuUpdateInfo checkWithTheBoardsVersion() throws Exception {
        // The event list is taken before the request so the reply is caught; if no reply comes
        // within 50 ms of idle, get(0) throws.
        List<DeviceInfoEvent> replies = events(DeviceInfoEvent.class);
        board.getDeviceDescInfo();
        idle(50);
        DeviceInfoEvent reply = replies.get(0);
        DfuUpdateInfo[] checked = {null};
        // The check gets the version, firmware version code and hardware version from the reply,
        // plus the connected device's name; the callback stores the result that await watches.
        DfuUpdateManager.getInstance().checkUpdate(reply.version, reply.firmwareVersionCode, reply.hardwareVersion,
                BleManager.getInstance().getConnectedBleDevice().getName(), updateInfo -> checked[0] = updateInfo);
        await(() -> checked[0] != null);
        return checked[0];
    }

    /**
     * Polls at most 250 times, each a real 20 ms sleep so work on other threads can move, then 20
     * ms of idle: about 5 s of sleep in all. The final assert checks the condition once more, so a
     * timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
