package com.calnefen.rydrawing.net;

/**
 * The one setting that says where the app's servers are reached. Unset in a normal run: every URL
 * is used as the code names it. Runs and tests on this machine set it (or the system property
 * {@code rydrawing.local.server}) to the in-process servers, so that no outside host and no fixed
 * IP address is called: "https://api.service.example/a/b" is then reached as
 * "http://127.0.0.1:PORT/api.service.example/a/b".
 */
public final class ServerSetting {

    private static volatile String localServer = System.getProperty("rydrawing.local.server");

    static {
        setLocalServer(localServer);
    }

    private ServerSetting() {
    }

    public static void setLocalServer(String baseUrl) {
        localServer = baseUrl == null || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static String getLocalServer() {
        return localServer;
    }

    public static String resolve(String url) {
        String local = localServer;
        if (local == null || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0 || url.startsWith(local)) {
            return url;
        }
        return local + url.substring(scheme + 3);
    }
}
