/*
 * Integer constants that tell plain HTTP and HTTPS connection modes apart.
 */
package com.calnefen.rydrawing.account.network;

public class SchemeMode {
    public static final int HTTP_MODE = 0;
    public static final int HTTPS_MODE = 1;
}
