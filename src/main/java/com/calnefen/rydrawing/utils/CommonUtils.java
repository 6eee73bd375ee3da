package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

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
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * Reads the first 4 bytes as a little-endian int, with bytes[0] lowest; extra bytes are
     * ignored. For example, {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
     */
    public static int bytesToInt(byte[] bytes) {
        // 转成int,每个字节先通过 &0xff操作，转换为非负整数，然后移位在拼接
        int a = bytes[0] & 0xFF;
        int b = (bytes[1] & 0xFF) << 8;
        int c = (bytes[2] & 0xFF) << 16;
        // Byte 3 lands in the sign bit, so a top byte of 0x80 or more gives a negative result.
        int d = (bytes[3] & 0xFF) << 24;
        int out = a | b | c | d;
        return out;
    }

    public static long bytesToLong(byte[] bytes) {
        long a = bytes[0] & 0xFF;
        // The cast to long has to come before the shift. An int shift distance is taken mod 32, so
        // shifting by 32 or more would wrap, and an int shifted by 24 can sign-extend.
        long b = (long) (bytes[1] & 0xFF) << 8;
        long c = (long) (bytes[2] & 0xFF) << 16;
        long d = (long) (bytes[3] & 0xFF) << 24;
        long e = (long) (bytes[4] & 0xFF) << 32;
        long f = (long) (bytes[5] & 0xFF) << 40;
        long g = (long) (bytes[6] & 0xFF) << 48;
        long h = (long) (bytes[7] & 0xFF) << 56;
        return a | b | c | d | e | f | g | h;
    }

    public static short bytesToShort(byte[] bytes) {
        short a = (short) (bytes[0] & 0xFF);
        short b = (short) ((bytes[1] & 0xFF) << 8);
        return (short) (a | b);
    }

    /**
     * Zero gives "0K". Sizes are rounded up to 2 decimals. Exactly 1 MiB gives 1.0, which is not >
     * 1, so it prints as "1024.0K". A negative size rounds away from zero to at least -0.01 and
     * returns defaultValue.
     */
    public static String formatSize(long size, String defaultValue) {
        if (size == 0) {
            return size + "K";
        }

        BigDecimal value = new BigDecimal(size);
        float mValue = value.divide(new BigDecimal(1024 * 1024), 2, BigDecimal
            .ROUND_UP).floatValue();
        if (mValue > 1) {
            return mValue + "M";
        }

        float kValue = value.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP)
            .floatValue();
        if (kValue < 0) {
            return defaultValue;
        }
        return kValue + "K";
    }

    /**
     * Returns the direction from (sx, sy) to (ex, ey) in degrees, in [0, 360). The axis cases come
     * first because ex == sx would divide by zero. Equal points give 0. Example: (0,0) to (-1,1)
     * gives atan(-1) = -45, and adding 180 gives 135.
     */
    public static float getAngle(float sx, float sy, float ex, float ey) {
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
        // Adding 0.5 rounds positive values to the nearest pixel. For example, density 2.75 × 3 dp
        // = 8.25, which becomes 8.
        return (int) (getDensity(context) * dp + 0.5);
    }

    /**
     * A size of 0 or less returns defaultValue when it is non-empty; otherwise it prints "0KB".
     * "####" drops the fraction and rounds half-even, so 1.5 MiB shows as "2MB". Anything up to
     * 512 bytes shows as "1KB".
     */
    public static String formatCloudDataSize(long cloudDataSize, String defaultValue) {
        if (cloudDataSize <= 0) {
            if (!TextUtils.isEmpty(defaultValue)) {
                return defaultValue;
            }
            cloudDataSize = 0;
        }

        NumberFormat decimalFormat = new DecimalFormat("####");
        String cloudDataSizeStr;
        if (cloudDataSize < 1 << 20) {
            //小于1MB就用KB表示
            float sizeF = cloudDataSize / 1024f;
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

    /**
     * Fills a new DisplayMetrics object from the default display on every call.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    public static String intToBase64(int value) {
        byte[] param = intToBytes(value);
        return encodeBase64(param);
    }

    /**
     * Little-endian, the inverse of bytesToInt. For example, 513 gives {0x01, 0x02, 0x00, 0x00}.
     */
    public static byte[] intToBytes(int value) {
        byte[] bt = new byte[4];
        //由低位到高位
        for (int i = 0; i < 4; i++) {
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
        // Masking after the shift drops the sign extension. For example, byte 0x80 becomes
        // 0xFFFFFF80 << 8, and the mask keeps only 0x8000.
        int b = (bytes[1] << 8) & 0xFF00;
        return a | b;
    }

    public static long bytesToUnsignedInt(byte[] bytes) {
        int a = bytes[0] & 0xFF;
        int b = (bytes[1] << 8) & 0xFF00;
        int c = (bytes[2] << 16) & 0xFF0000;
        int d = (bytes[3] << 24) & 0xFF000000;

        int out = a | b | c | d;
        // Widening through the 32-bit mask reads the result as unsigned. For example, {0, 0, 0,
        // 0x80} gives 2147483648.
        return out & 0xFFFFFFFFL;
    }

    /**
     * Maps "v1.2.3" to (1 << 16) + (2 << 8) + 3 = 66051. More than 3 parts returns 0. Fewer than 3
     * parts, or a non-numeric part, throws inside the try and also returns 0.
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
}
