/*
 * Collects stateless helpers used across the app. They cover Base64 and byte conversions, size,
 * date and version text, screen metrics, permission and camera or album launches, and touch-area
 * expansion. They also build the store URL from AppConfig and RegionUtils. The byte helpers keep
 * the lowest byte at index 0, so intToBytes pairs with bytesToInt, longToBytes with bytesToLong
 * and shortToBytes with bytesToShort. The only fields are the cache directory paths and a log tag.
 */
package com.calnefen.rydrawing.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * 功能：Base64、字节转换、大小格式化、屏幕参数等通用工具类
 */

public final class CommonUtils {

    private CommonUtils() {
    }

    public static byte[] decodeBase64(String source) {
        return Base64.decode(source, Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] source) {
        // NO_WRAP leaves out line breaks, so the output is one line however long the input.
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * Reads the first four bytes as a little-endian int: {0x01, 0x02, 0x00, 0x00} gives 0x0201 =
     * 513. Arrays shorter than four throw, and extra bytes are ignored.
     */
    public static int bytesToInt(byte[] bytes) {
        // 转成int,每个字节先通过 &0xff操作，转换为非负整数，然后移位在拼接
        int a = bytes[0] & 0xFF;
        int b = (bytes[1] & 0xFF) << 8;
        int c = (bytes[2] & 0xFF) << 16;
        // The top byte lands in the sign bit, so {0, 0, 0, 0x80} gives a negative int;
        // bytesToUnsignedInt keeps that value positive.
        int d = (bytes[3] & 0xFF) << 24;
        int out = a | b | c | d;
        return out;
    }

    /**
     * Same order over eight bytes. Each byte is widened to long before the shift, because an int
     * shift by 32 or more would wrap the shift count.
     */
    public static long bytesToLong(byte[] bytes) {
        long a = bytes[0] & 0xFF;
        long b = (long) (bytes[1] & 0xFF) << 8;
        long c = (long) (bytes[2] & 0xFF) << 16;
        long d = (long) (bytes[3] & 0xFF) << 24;
        long e = (long) (bytes[4] & 0xFF) << 32;
        long f = (long) (bytes[5] & 0xFF) << 40;
        long g = (long) (bytes[6] & 0xFF) << 48;
        long h = (long) (bytes[7] & 0xFF) << 56;
        return a | b | c | d | e | f | g | h;
    }

    /**
     * Two bytes, little-endian and signed: {0xFF, 0xFF} gives -1.
     */
    public static short bytesToShort(byte[] bytes) {
        short a = (short) (bytes[0] & 0xFF);
        short b = (short) ((bytes[1] & 0xFF) << 8);
        return (short) (a | b);
    }

    public static String formatSize(long size, String defaultValue) {
        if (size == 0) {
            return size + "K";
        }

        BigDecimal value = new BigDecimal(size);
        // Rounds away from zero to two decimals, so any positive size gives at least 0.01. Only
        // values above 1 use M: exactly 1048576 bytes gives 1.0 here and is printed as "1024.0K".
        float mValue = value.divide(new BigDecimal(1024 * 1024), 2, BigDecimal
            .ROUND_UP).floatValue();
        if (mValue > 1) {
            return mValue + "M";
        }

        float kValue = value.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP)
            .floatValue();
        // Only negative sizes fall below zero, since ROUND_UP turns -1 into -0.01 rather than 0;
        // they return defaultValue.
        if (kValue < 0) {
            return defaultValue;
        }
        return kValue + "K";
    }

    public static float getAngle(float sx, float sy, float ex, float ey) {
        // The atan of the slope, in degrees, lies in (-90, 90), and the branches below shift it
        // into [0, 360) by quadrant. Example: from (0, 0) to (-1, 1), atan(-1) gives -45 and the
        // second-quadrant branch returns 135. Equal points hit the first branch and return 0.
        float value = (float) ((float) Math.atan((ey - sy) / (ex - sx))
            / (2 * Math.PI) * 360);
        if (ex >= sx && ey == sy) {//两点在X轴正方向上
            return 0;
        } else if (ex < sx && ey == sy) {//两点在X轴负方向上
            return 180;
        } else if (ex == sx && ey > sy) {//两点在Y轴正方向上
            return 90;
        } else if (ex == sx && ey < sy) {//两点在Y轴负方向上
            return 270;
        } else {
            if (ex > sx && ey > sy) {//第一象限
                return value;
            } else if (ex < sx && ey > sy) {//第二象限
                return 180 + value;
            } else if (ex < sx && ey < sy) {//第三象限
                return 180 + value;
            } else if (ex > sx && ey < sy) {//第四象限
                return 360 + value;
                //从[-90,0]映射到[270,360]
            }
        }
        return value;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative dp: density
        // 2.75 and 10 dp give 28 px.
        return (int) (getDensity(context) * dp + 0.5);
    }

    public static String formatCloudDataSize(long cloudDataSize, String defaultValue) {
        // A non-positive size returns defaultValue when one is given and is shown as "0KB"
        // otherwise.
        if (cloudDataSize <= 0) {
            if (!TextUtils.isEmpty(defaultValue)) {
                return defaultValue;
            }
            cloudDataSize = 0;
        }

        // No decimal places, and DecimalFormat rounds half to even, so 3000 bytes (2.93 KB) shows
        // as "3KB".
        NumberFormat decimalFormat = new DecimalFormat("####");
        String cloudDataSizeStr;
        if (cloudDataSize < 1 << 20) {
            //小于1MB就用KB表示
            float sizeF = cloudDataSize / 1024f;
            // Sizes up to half a KB would round to "0KB", so any non-zero size in that range is
            // shown as "1KB".
            if (sizeF > 0 && sizeF <= 0.5) {
                sizeF = 1;
            }
            cloudDataSizeStr = decimalFormat.format(sizeF) + "KB";
        } else if (cloudDataSize < 1 << 30) {
            //小于1GB就用MB表示
            cloudDataSizeStr = decimalFormat.format(cloudDataSize / 1048576F) + "MB";
        } else if (cloudDataSize < 1L << 40) {
            //小于1TB就用GB表示
            cloudDataSizeStr = decimalFormat.format(cloudDataSize / 1073741824F) + "GB";
        } else {
            cloudDataSizeStr = decimalFormat.format(cloudDataSize / 1099511627776F) + "TB";
        }

        LogUtils.debug("getCloudDataSize", cloudDataSizeStr);

        return cloudDataSizeStr;
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Goes through the application context, so any Context works; the default display's
        // metrics are copied into the new object.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    public static String intToBase64(int value) {
        byte[] param = intToBytes(value);
        return encodeBase64(param);
    }

    public static byte[] intToBytes(int value) {
        byte[] bt = new byte[4];
        //由低位到高位
        for (int i = 0; i < 4; i++) {
            // Lowest byte first: 513 becomes {1, 2, 0, 0}, the layout bytesToInt reads back. The
            // shift keeps the sign bit, which has no effect because only four bytes are taken.
            bt[i] = Integer.valueOf(value & 0xFF).byteValue();
            value >>= 8;
        }

        return bt;
    }

    public static byte[] longToBytes(long value) {
        byte[] bt = new byte[8];
        //由低位到高位
        for (int i = 0; i < 8; i++) {
            bt[i] = Long.valueOf(value & 0xFFL).byteValue();
            value >>= 8;
        }

        return bt;
    }

    public static String shortToBase64(short value) {
        byte[] param = shortToBytes(value);
        return encodeBase64(param);
    }

    public static byte[] shortToBytes(short value) {
        byte[] bt = new byte[2];
        //由低位到高位
        for (int i = 0; i < 2; i++) {
            bt[i] = Integer.valueOf(value & 0xFF).byteValue();
            value >>= 8;
        }

        return bt;
    }

    public static int bytesToUnsignedShort(byte[] bytes) {
        int a = bytes[0] & 0xFF;
        // Masking after the shift removes the sign extension of a negative byte: {0xFF, 0xFF}
        // gives 65535, where bytesToShort gives -1.
        int b = (bytes[1] << 8) & 0xFF00;
        return a | b;
    }

    public static long bytesToUnsignedInt(byte[] bytes) {
        int a = bytes[0] & 0xFF;
        int b = (bytes[1] << 8) & 0xFF00;
        int c = (bytes[2] << 16) & 0xFF0000;
        int d = (bytes[3] << 24) & 0xFF000000;

        int out = a | b | c | d;
        // The long mask keeps the top bit as a value, so {0, 0, 0, 0x80} gives 2147483648.
        return out & 0xFFFFFFFFL;
    }

    /**
     * Packs major.minor.patch into one int as (major << 16) + (minor << 8) + patch: "v1.2.3" gives
     * 65536 + 512 + 3 = 66051. Each of these inputs gives 0: empty input, more than three parts,
     * fewer than three parts (the missing index throws inside the try), or a part that is not a
     * number.
     */
    public static int versionToCode(String version) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }

        if (version.startsWith("v") || version.startsWith("V")) {
            version = version.substring(1);
        }

        String[] codeArray = version.split("\\.");
        if (codeArray.length > 3) {
            return 0;
        }

        try {
            return (Integer.parseInt(codeArray[0]) << 16) + (Integer.parseInt(codeArray[1]) << 8) + Integer.parseInt
                (codeArray[2]);
        } catch (Exception e) {
            LogUtils.error("version2Code", e.getMessage());
        }

        return 0;
    }

    /**
     * Built once at class load from the external storage directory; clearCache empties this
     * directory.
     */
    private static final String rootDirPath = Environment.getExternalStorageDirectory() + "/RoWrite/st/";
    private static final String relativeDirPath = "RoWrite" + File.separator + "st";
    public static final String TAG = "Utils";

    /**
     * @param timeStamp 时间戳
     * @return yyyy-MM-dd HH:mm格式的字符串形式
     */
    public static String formatDateTime(long timeStamp) {
        return DateUtils.format(new Date(timeStamp), "yyyy-MM-dd HH:mm");
    }

    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }

        // The DEFAULT flag accepts line breaks in the input. BitmapFactory returns null for bytes
        // that are not an image, and malformed Base64 throws IllegalArgumentException.
        byte[] imageByteArray = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
    }

    /**
     * 清理根目录下的文件
     */
    public static void clearCache() {
        FileUtils.deleteFilesInDir(new File(rootDirPath));
    }

    /**
     * @return short display name of the default time zone
     */
    public static String getTimeZoneName() {
        return RegionUtils.getTimeZoneName();
    }

    public static String getSupportedLanguage() {
        return RegionUtils.getSupportedLanguage();
    }

    public static boolean isLanguageSupported() {
        return RegionUtils.isLanguageSupported();
    }

    public static boolean isChinese() {
        return RegionUtils.isChinese();
    }

    /**
     * get the country of the app locale
     *
     * @return CN and so on
     */
    public static String getCountry() {
        return RegionUtils.getCountry();
    }

    /**
     * @param sizeInBytes
     * @return formatted file size.
     */
    public static String formatSize(long sizeInBytes) {
        // Negative sizes are clamped and printed as "0bytes".
        if (sizeInBytes < 0) {
            sizeInBytes = 0;
        }

        // Always two decimals: 1536 bytes gives "1.50KB". Sizes of 1 TB and above return "size:
        // error".
        NumberFormat nf = new DecimalFormat("####.00");
        if (sizeInBytes < 1024) {
            return sizeInBytes + "bytes";
        } else if (sizeInBytes < 1048576) {
            return nf.format(sizeInBytes / 1024f) + "KB";
        } else if (sizeInBytes < 1073741824) {
            return nf.format(sizeInBytes / 1024f / 1024f) + "MB";
        } else if (sizeInBytes < 1099511627776L) {
            return nf.format(sizeInBytes / 1024f / 1024f / 1024f) + "GB";
        } else {
            return "size: error";
        }
    }

    /**
     * 获取某个电量对应的的icon
     *
     * @param batteryLevel 电量 0 ≤ batteryLevel ≤ 100
     * @return 电量对应的电池icon
     */
    public static int getBatteryIconRes(int batteryLevel) {
        // Starts at battery_5, so levels of 80 and above keep it. Below that: under 14 gives
        // battery_1, 14 to 62 battery_2, 63 to 69 battery_3, and 70 to 79 battery_4. For example,
        // 65 gives battery_3.
        int batteryIconRes = R.drawable.battery_5;
        if (batteryLevel < 14) {
            batteryIconRes = R.drawable.battery_1;
        } else if (batteryLevel < 63) {
            batteryIconRes = R.drawable.battery_2;
        } else if (batteryLevel < 70) {
            batteryIconRes = R.drawable.battery_3;
        } else if (batteryLevel < 80) {
            batteryIconRes = R.drawable.battery_4;
        }

        return batteryIconRes;
    }

    public static int getMemoryClassLevel(Context context) {
        // getLargeMemoryClass is in megabytes. The bounds mix >= and >: 384 and up gives 10, but
        // exactly 320 gives 5 and exactly 256 gives 3.
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        LogUtils.debug(TAG, "getLargeMemoryClass" + memoryClass);
        int memoryClassLevel;
        if (memoryClass >= 512) {
            memoryClassLevel = 15;
        } else if (memoryClass >= 384) {
            memoryClassLevel = 10;
        } else if (memoryClass > 320) {
            memoryClassLevel = 8;
        } else if (memoryClass > 256) {
            memoryClassLevel = 5;
        } else {
            memoryClassLevel = 3;
        }
        return memoryClassLevel;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
        // Returns null when the system gives no process list or no process has this pid.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static final String getReadMediaVideoPermission() {
        return Manifest.permission.READ_MEDIA_VIDEO;
    }

    public static boolean checkStoragePermission(Activity activity) {
        return requestStoragePermission(activity, null);
    }

    public static boolean requestStoragePermission(Activity activity, final Runnable onGranted) {
        // Already granted: returns true at once without running onGranted, so the caller carries
        // on itself.
        if (AndPermission.hasPermissions(activity, getStoragePermissions())) {
            return true;
        }

        // Otherwise the request runs asynchronously and false is returned now; the callbacks run
        // later.
        AndPermission.with(activity)
                .runtime()
                .permission(getStoragePermissions())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Analytics.getInstance().trackStoragePermissionGranted();
                        if (null != onGranted) {
                            onGranted.run();
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Analytics.getInstance().trackStoragePermissionDenied();
                        // The denied path also runs onGranted, so the callback fires once the user
                        // has answered either way; only the analytics event differs.
                        if (null != onGranted) {
                            onGranted.run();
                        }
                    }
                })
                .start();
        return false;
    }

    public static void showCameraPermissionToast(Context context) {
        ToastUtil.makeToastFromResource(context, R.string.system_msg_open_camera_permission_android, Toast.LENGTH_LONG).show();
        Analytics.getInstance().trackCameraPermissionDenied();
    }

    public static void startCameraForResult(Activity activity, int requestCode, Uri uri) {
        MobclickAgent.onEvent(activity, "tap_save_background_camera");
        LogUtils.info(TAG, "startCameraForResult: uri = " + uri);

        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size picture to uri, and the same uri is
        // also stored under the "other" key. The result comes back to the activity's
        // onActivityResult with requestCode.
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intentFromCapture.putExtra("other", uri);
        activity.startActivityForResult(intentFromCapture, requestCode);
    }

    public static void startAlbumForResult(Activity activity, int requestCode) {
        MobclickAgent.onEvent(activity, "tap_save_background_photo_album");

        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // Limits the picker to images from external media.
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intentFromGallery, requestCode);
    }

    public static void expandTouchArea(final View bigView, final int expandSize) {
        if (bigView.getParent() instanceof View) {
            final View smallView = (View) bigView.getParent();
            // Posted to the parent so the hit rect is read after layout, when the view has its
            // real bounds. A parent holds a single TouchDelegate, so a later call for another
            // child of the same parent replaces this one.
            smallView.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    bigView.getHitRect(bounds);
                    // expandSize is in pixels and is added on every side, so 10 turns a 48x48
                    // target into 68x68.
                    bounds.top -= expandSize;
                    bounds.bottom += expandSize;
                    bounds.left -= expandSize;
                    bounds.right += expandSize;
                    smallView.setTouchDelegate(new TouchDelegate(bounds, bigView));
                }
            });
        }

    }


    public static String getStoreUrl() {
        StringBuilder urlBuilder = new StringBuilder(500);
        // The base host depends on isCrashReportEnabled, which needs debug mode plus the stored
        // KEY_CTS_ENABLED flag.
        if (AppConfig.isCrashReportEnabled()) {
            urlBuilder.append("https://sftdev.vendor.example/");
        } else {
            urlBuilder.append("https://store.vendor.example/");
        }

        urlBuilder.append("vendor-h5-store/").append("index.html?");
        urlBuilder.append("region=").append(getCountry());
        urlBuilder.append("&language=").append(RegionUtils.getLanguage());
        // When isUTSU is on and a tsus value is stored, that value replaces the whole URL built
        // above, region and language included. ServerSetting.resolve still applies to it.
        if (AppConfig.isUTSU()) {
            String tsusUrl = AppConfig.getTsusValue();
            if (null != tsusUrl) {
                urlBuilder = new StringBuilder(tsusUrl);
            }
        }
        return ServerSetting.resolve(urlBuilder.toString());
    }

    public static String getRelativeDirPath() {
        return relativeDirPath;
    }

    public static final String[] getStoragePermissions() {
        // A new array on each call, so callers may change it freely.
        return new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
    }

    public static String getCurrentTimestamp() {
        // The pattern uses only dashes as separators, with no spaces or colons, and goes down to
        // milliseconds.
        return DateUtils.format(new Date(), "yyyy-MM-dd-HH-mm-ss-SSS");
    }

    public static String saveImageToGallery(Context context, String bitmap, String fileName){
        String imageUriString = "";
        try {
            // The bitmap parameter is a file path. insertImage copies that file into the media
            // store and returns its URI string or null, and this method returns "" when the file
            // cannot be opened.
            imageUriString = MediaStore.Images.Media.insertImage(context.getContentResolver(),bitmap,fileName,"Rydrawing note");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return imageUriString;
    }

    /**
     * Window setup of the update screen: the screen stays on while it is in front, so a long
     * download and the board's flash are not left behind a locked screen (guess: the name is all
     * the call site tells).
     */
    public static void setupWindow(Activity activity) {
        UiUtils.setKeepScreenOn(activity, true);
    }

    /**
     * Whether titles use the smaller text size: German and French, whose titles run long, as the
     * update screen's buttons do (guess from that screen's own rule).
     */
    public static boolean useSmallTitleText() {
        return RegionUtils.isGermanLocale() || RegionUtils.isFrenchLocale();
    }

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static String md5Hex(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Each digest byte becomes two lowercase hex digits, zero-padded, so a successful
            // result has 32 characters. Empty or null input gives "".
            byte[] bs = md.digest(src.getBytes("UTF-8"));
            String result = "";
            for (byte b : bs) {
                int temp = b & 0xff;
                String tempHex = Integer.toHexString(temp);
                if (tempHex.length() == 1) {
                    tempHex = "0" + tempHex;
                }
                result += tempHex;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
