/*
 * Hashes a string's UTF-8 bytes with MD5 into lowercase hex, and returns an empty string for empty
 * input or after logging any exception.
 */
package com.calnefen.rydrawing.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public final class Md5Utils {

    private Md5Utils() {
    }

    public static String md5Hex(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bs = md.digest(src.getBytes("UTF-8"));
            String result = "";
            for (byte b : bs) {
                int temp = b & 0xff;
                String tempHex = Integer.toHexString(temp);
                // Pads single-digit values so each byte gives two characters, for example 0x0A
                // becomes "0a", which keeps the result 32 characters long.
                if (tempHex.length() == 1) {
                    tempHex = "0" + tempHex;
                }
                result += tempHex;
            }
            return result;
        } catch (Exception e) {
            LogUtils.error("Md5Utils","md5 error = "+e.getMessage());
            return "";
        }
    }

}
