/*
 * Small working replacement of the app's update server: not the real service. It answers, through
 * LocalServers, the three update checks of the app and serves the files they point at, from the
 * versions it holds (published with publishFirmware / publishApp / publishLanguagePack; install()
 * publishes one of each kind). The files are small ones it builds itself: a firmware package (a
 * zip of manifest.json, app.bin and app.dat, as DFU packages are laid out), an apk (a zip with a
 * manifest) and a language pack (a zip of recognition-assets/conf/<lang>.conf and
 * recognition-assets/resources/<lang>/<lang>-ak-cur.res, the layout the recognizer searches under
 * files/lang).
 *
 * Firmware (update.DfuUpdateService through net.DfuHttpClient; hosts firmware.service.example:8080
 * and, in debug, the fixed address 203.0.113.10:18080, both reached only through ServerSetting):
 *   GET /app/checkVersion?versionName=  headers versionCode (the board's firmware as
 *       major<<16|minor<<8|patch), deviceType, sn, region, language:
 *       {returnCode 0, data {versionCode, versionName, downloadUrl, packageSize, packageInfo}} with the
 *       newest firmware held for that device type when it is newer than the board's, else
 *       {returnCode 0, data null}; {returnCode 1} without a version.
 *   GET /app/download/<file>: the package.
 * App version (update.UpdateService through net.RyHttpClient; /market/client of api.service.example
 * and dev.service.example):
 *   GET /market/client/version/check?packageName=&versionCode=: {hasNew, app {apkUrl, versionCode,
 *       versionName, forceUpdateFlag, updateInfo, englishUpdate, size}} with the newest version held
 *       for the package (app null for a package it holds nothing of); hasNew when it is newer.
 *   GET /market/client/download/<file>: the apk.
 * Language packs (update.LangUpdateService; /market/resource of the same hosts):
 *   GET /market/resource/queryResources: {data [{lang, version}]}, the newest pack of each language.
 *   GET /market/resource/queryResourceInfo?version=&lang=: {data {lang, version, url}} for that pack
 *       (the newest when version is empty), data null when it holds no such pack.
 *   GET /market/resource/download/<file>: the pack.
 * Download URLs name the host the check was asked on; the app reaches them through ServerSetting.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {

    /** The firmware server: its name, and the fixed address the app uses in debug. */
    public static final String[] FIRMWARE_HOSTS = {"firmware.service.example:8080", "203.0.113.10:18080"};
    /** The parts of the API hosts that answer the app-version and language-pack checks. */
    public static final String[] MARKET_HOSTS = {"api.service.example/market/client", "dev.service.example/market/client",
            "api.service.example/market/resource", "dev.service.example/market/resource"};

    public static final String APP_PACKAGE = "com.calnefen.rydrawing";

    private static final class Release {
        final String name;
        final int code;
        final String notes;
        final String englishNotes;
        final boolean force;
        final String file;
        final byte[] bytes;

        Release(String name, int code, String notes, String englishNotes, boolean force, String file, byte[] bytes) {
            this.name = name;
            this.code = code;
            this.notes = notes;
            this.englishNotes = englishNotes;
            this.force = force;
            this.file = file;
            this.bytes = bytes;
        }
    }

    /** Firmware by device type, apps by package, language packs by language code. */
    private final Map<Integer, List<Release>> firmware = new HashMap<>();
    private final Map<String, List<Release>> apps = new HashMap<>();
    private final Map<String, List<Release>> packs = new LinkedHashMap<>();
    /** Every file served, by its path below the host. */
    private final Map<String, byte[]> files = new HashMap<>();

    private UpdateServer() {
    }

    /**
     * A new update server answering for its hosts (after LocalServers.start()), holding firmware
     * 1.0.4 for device type 1 (the stand-in board reports 1.0.3), version 1.0.1 (code 2) of the app,
     * and version 1.0 of the German, French, Spanish, Italian, Dutch and Japanese language packs.
     */
    public static UpdateServer install() {
        UpdateServer server = new UpdateServer();
        server.publishFirmware(1, "1.0.4", "Faster page sync");
        server.publishApp(APP_PACKAGE, "1.0.1", 2, false, "修复问题", "Fixes");
        for (String lang : new String[]{"de_DE", "fr_FR", "es_ES", "it_IT", "nl_NL", "ja_JP"}) {
            server.publishLanguagePack(lang, "1.0");
        }
        for (String name : FIRMWARE_HOSTS) {
            LocalServers.register(request -> server.answer(name, "http://", request), name);
        }
        for (String name : MARKET_HOSTS) {
            String host = name.substring(0, name.indexOf('/'));
            LocalServers.register(request -> server.answer(host, "https://", request), name);
        }
        return server;
    }

    /** Firmware versionName ("x.y.z") for boards of deviceType. */
    public synchronized void publishFirmware(int deviceType, String versionName, String notes) {
        String file = "firmware-" + deviceType + "-" + versionName + ".zip";
        Random random = new Random(file.hashCode());
        byte[] image = new byte[8192];
        random.nextBytes(image);
        byte[] init = new byte[64];
        random.nextBytes(init);
        byte[] zip = zip("manifest.json", ("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\","
                        + "\"dat_file\":\"app.dat\"}},\"version\":\"" + versionName + "\"}").getBytes(StandardCharsets.UTF_8),
                "app.bin", image, "app.dat", init);
        firmware.computeIfAbsent(deviceType, k -> new ArrayList<>())
                .add(new Release(versionName, versionCode(versionName), notes, notes, false, file, zip));
        files.put("/app/download/" + file, zip);
    }

    /** Version versionName (code versionCode) of the app packageName. */
    public synchronized void publishApp(String packageName, String versionName, int versionCode, boolean force,
                                        String notes, String englishNotes) {
        String file = packageName + "-" + versionName + ".apk";
        byte[] apk = zip("AndroidManifest.xml", ("<manifest package=\"" + packageName + "\" android:versionCode=\""
                + versionCode + "\" android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
        apps.computeIfAbsent(packageName, k -> new ArrayList<>())
                .add(new Release(versionName, versionCode, notes, englishNotes, force, file, apk));
        files.put("/market/client/download/" + file, apk);
    }

    /** Version ("x.y") of the handwriting language pack of lang ("de_DE"). */
    public synchronized void publishLanguagePack(String lang, String version) {
        String file = lang + "-" + version + ".zip";
        byte[] resource = new byte[2048];
        new Random(file.hashCode()).nextBytes(resource);
        byte[] zip = zip("recognition-assets/conf/" + lang + ".conf",
                ("Bundle-Version: " + version + "\nBundle-Name: " + lang + "\nConfiguration-Script:\n AddResDir ../resources/\n"
                        + " Configuration text\n  AddResource " + lang + "/" + lang + "-ak-cur.res\n").getBytes(StandardCharsets.UTF_8),
                "recognition-assets/resources/" + lang + "/" + lang + "-ak-cur.res", resource);
        packs.computeIfAbsent(lang, k -> new ArrayList<>())
                .add(new Release(version, versionCode(version), null, null, false, file, zip));
        files.put("/market/resource/download/" + file, zip);
    }

    private synchronized LocalServers.Response answer(String host, String scheme, LocalServers.Request request) {
        if (!"GET".equals(request.method)) {
            return LocalServers.Response.status(405);
        }
        Map<String, String> query = params(request.query);
        switch (request.path) {
            case "/app/checkVersion":
                return checkFirmware(scheme + host, request, query);
            case "/market/client/version/check":
                return checkApp(scheme + host, query);
            case "/market/resource/queryResources":
                return listPacks();
            case "/market/resource/queryResourceInfo":
                return packInfo(scheme + host, query);
            default:
                byte[] file = files.get(request.path);
                return file == null ? LocalServers.Response.status(404)
                        : new LocalServers.Response(200, request.path.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "application/zip", file);
        }
    }

    private LocalServers.Response checkFirmware(String base, LocalServers.Request request, Map<String, String> query) {
        JsonObject answer = new JsonObject();
        int boardCode = parseInt(request.header("versionCode"));
        if (boardCode <= 0) {
            boardCode = versionCode(query.get("versionName"));
        }
        if (boardCode <= 0) {
            answer.addProperty("returnCode", 1);
            answer.addProperty("message", "no firmware version");
            return LocalServers.Response.json(answer.toString());
        }
        Release newest = newest(firmware.get(parseInt(request.header("deviceType"))));
        answer.addProperty("returnCode", 0);
        if (newest == null || newest.code <= boardCode) {
            answer.add("data", JsonNull.INSTANCE);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("versionCode", newest.code);
            data.addProperty("versionName", newest.name);
            data.addProperty("downloadUrl", base + "/app/download/" + newest.file);
            data.addProperty("packageSize", newest.bytes.length);
            data.addProperty("packageInfo", newest.notes);
            answer.add("data", data);
        }
        return LocalServers.Response.json(answer.toString());
    }

    private LocalServers.Response checkApp(String base, Map<String, String> query) {
        JsonObject answer = new JsonObject();
        Release newest = newest(apps.get(query.get("packageName")));
        answer.addProperty("hasNew", newest != null && newest.code > parseInt(query.get("versionCode")));
        if (newest == null) {
            answer.add("app", JsonNull.INSTANCE);
        } else {
            JsonObject app = new JsonObject();
            app.addProperty("apkUrl", base + "/market/client/download/" + newest.file);
            app.addProperty("versionCode", newest.code);
            app.addProperty("versionName", newest.name);
            app.addProperty("forceUpdateFlag", newest.force ? 1 : 0);
            app.addProperty("updateInfo", newest.notes);
            app.addProperty("englishUpdate", newest.englishNotes);
            app.addProperty("size", newest.bytes.length);
            answer.add("app", app);
        }
        return LocalServers.Response.json(answer.toString());
    }

    private LocalServers.Response listPacks() {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, List<Release>> pack : packs.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("lang", pack.getKey());
            item.addProperty("version", newest(pack.getValue()).name);
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return LocalServers.Response.json(answer.toString());
    }

    private LocalServers.Response packInfo(String base, Map<String, String> query) {
        String lang = query.get("lang");
        String version = query.get("version");
        Release found = null;
        List<Release> releases = packs.get(lang);
        if (version == null || version.isEmpty()) {
            found = newest(releases);
        } else if (releases != null) {
            for (Release release : releases) {
                if (release.name.equals(version)) {
                    found = release;
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (found == null) {
            answer.add("data", JsonNull.INSTANCE);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("lang", lang);
            data.addProperty("version", found.name);
            data.addProperty("url", base + "/market/resource/download/" + found.file);
            answer.add("data", data);
        }
        return LocalServers.Response.json(answer.toString());
    }

    private static Release newest(List<Release> releases) {
        Release newest = null;
        if (releases != null) {
            for (Release release : releases) {
                if (newest == null || release.code > newest.code) {
                    newest = release;
                }
            }
        }
        return newest;
    }

    /** "1.0.3" as 0x010003, "1.2" as 0x010200; 0 when it is not such a version. */
    private static int versionCode(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = (version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version).split("\\.");
        if (parts.length < 2 || parts.length > 3) {
            return 0;
        }
        int code = 0;
        for (int i = 0; i < 3; i++) {
            int part = i < parts.length ? parseInt(parts[i]) : 0;
            if (part < 0 || part > 255) {
                return 0;
            }
            code = (code << 8) + part;
        }
        return code;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip of the given (name, bytes) pairs. */
    private static byte[] zip(Object... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
