package com.calnefen.rydrawing.utils;

import android.os.Build;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Util class functions for encryption
 */
public final class EncryptUtils {
    private static final String TAG = "EncryptUtils";
    private EncryptUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }
    /**
     * Base64-encoded X.509 public key, in the form encryptRsa and encryptRsaUrlSafe expect.
     */
    public final static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCO7rveTbaamH7p1Bhllcg+7RaYoMT9485vfPhw1XFtwxrjSc+m9r6RXP9R2cm4JES/yhbe1ErsCheb5cNA/S+czUuGE77/bgyk1MvtxOVkNR8WBvFYT3bd1lOzAS3MTPKpWhRNim9wd1PbCGOk8TwbsH2oAp++YQTq+ULmcETLRQIDAQAB";
    /**
     * Encrypt a string with RSA using the given public key.
     * @param strSrc the plain text
     * @param encodeRules the Base64 encoded X.509 public key
     * @return the Base64 encoded cipher text, or null on failure
     */
    public static String encryptRsa(String strSrc, String encodeRules) {
        // Stays null if any step below throws, and every error is only logged.
        String result = null;
        PublicKey pubKey;
        try {
            byte[] decoded = Base64.decode(encodeRules.getBytes("UTF-8"),Base64.NO_WRAP);
            X509EncodedKeySpec pubX509 = new X509EncodedKeySpec(decoded);

            KeyFactory kf;
            // From Android P on, asking for the BC provider by name is deprecated, so the default
            // lookup is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                kf = KeyFactory.getInstance("RSA");
            } else {
                kf = KeyFactory.getInstance("RSA", "BC");
            }

            //生成公鑰
            pubKey = kf.generatePublic(pubX509);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            // With PKCS#1 v1.5 padding, the UTF-8 input must be at least 11 bytes shorter than the
            // key. Longer input fails here and the method returns null.
            byte[] resultBytes = cipher.doFinal(strSrc.getBytes("UTF-8"));
            result = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.error(TAG, "encryptRsa: " + e.getMessage());
        }

        return result;
    }
    /**
     * Encrypt a string with RSA using the given public key and URL encode the result.
     * @param strSrc the plain text
     * @param encodeRules the Base64 encoded X.509 public key
     * @return the URL encoded Base64 cipher text, or an empty string on failure
     */
    public static String encryptRsaUrlSafe(String strSrc, String encodeRules) {
        // On failure this returns an empty string rather than null, unlike encryptRsa.
        String result = "";
        try {
            byte[] decoded = Base64.decode(encodeRules, Base64.NO_WRAP);
            // Always uses the default provider lookup, with no check on the SDK version.
            RSAPublicKey pubKey1 = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey1);

            byte[] resultBytes = cipher.doFinal(strSrc.getBytes("UTF-8"));
            result = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
            // Base64 output can hold '+', '/' and '='. Percent-encoding them is what makes the
            // result usable in a URL.
            result = URLEncoder.encode(result, "UTF-8");
        } catch (Exception e) {
            LogUtils.info(TAG,"encryptRsa1: error = " + e.getMessage());
        }

        return result;
    }

}
