package localserver;

import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Small working replacement of the app's cloud storage server: not the real service. It answers
 * the storage API of cloud.network.CloudHttpClient (hosts server.example and test.server.example)
 * and the parts of other hosts that serve the cloud: the personal colours
 * (/user/personality/color of the account hosts download.service.example and dev.service.example)
 * and the share links (/storage/share of api.service.example and dev.service.example). It keeps,
 * in memory, each user's notes (with their strokes), categories, colours and cloud quota, the share
 * links and the copies saved from them, and answers from what it keeps; files live in the
 * {@link ObjectStore} whose temporary credentials it hands out.
 *
 * <p>Users are told apart by the header userId; a request without userId or token is answered 401
 * with {"errorCode":1401}. Protobuf bodies are application/x-protobuf (cloud.proto.*), the others
 * JSON {errorCode, errorMessage, data, timestamp}. Every change gets a server time (ms, strictly
 * increasing) as its syncDate; answers carry it as timestamp.
 * <ul>
 * <li>GET /storage/space: {totalSpace, usedSpace}; used = the user's live notes (stored size) plus
 * the user's objects ("uid/..."); total is 500 MB unless {@link #setTotalSpace} says otherwise.</li>
 * <li>GET /storage/ros/sts: new temporary credentials for the bucket (30 minutes):
 * {tmpSecretId, tmpSecretKey, sessionToken, expiredTime (s), appId, region, bucket}.</li>
 * <li>GET /storage/cate/note/ids?globalSyncDate=ms: ClusterResp of the notes (type 0) and
 * categories (type 1), deleted ones too, changed after that time.</li>
 * <li>GET /storage/cate/default: the live category of type 1 (none: no category).
 * GET /storage/category/{cateId}: the category, or 1631 when it is gone or deleted.
 * POST /storage/category: creates (new cateId) or updates a category, deletes it with delFlag; 1630
 * when it was deleted here and the request does not delete it; 1634 with the server's copy when
 * that changed after the sender's syncDate and is newer. A category saved as type 1 turns the
 * previous default into type 3.</li>
 * <li>GET /storage/note/draw?serverOprNo=&noteId=: the note with its draws numbered above
 * serverOprNo, or 1600 when it is gone or deleted. POST /storage/note/draw: creates a note (new
 * noteId) or adds the draws numbered above the stored operation count and takes the other fields;
 * delFlag deletes it. Answers: 0; 1700 when it would pass the quota; 1612 for a noteId not here;
 * for a note deleted here 1611 (the request carries draws: the note is restored with them) or 1614;
 * when the stored note has operations beyond the sender's serverOprNo: 1610 (the sender has new
 * draws), 1613 (it has none) or 1620 (it deletes), each with the stored note and the draws the
 * sender lacks (not for a note sent again as new that carries every stored draw unchanged: its
 * first answer was lost); 1615 when the stored background is newer and differs (the rest is
 * taken). The
 * parent is the category named by sc.cateId, else parentUuid; answers give it as sc.newPid.</li>
 * <li>POST /storage/share/apply/multi (form ids "noteId-oprNo,...", saveFlag): a share link
 * https://www.notes.example/share/note?sign=...&ids=... for the user's live notes (1600 otherwise);
 * their thumbnails become public-read. GET /storage/share/note/thumbnail/{noteId}?sign=:
 * {thumbUrl} of a shared note's thumbnail object, or 1600.</li>
 * <li>POST /storage/note/copy?sign=&noteId=&sharedOprNo=: saves a shared note into the caller's
 * notes (new noteId and uuid, at the root, draws up to sharedOprNo, background object copied to
 * "uid/background/"): SimpleClusterResp 0 with its cluster; 1600 unknown sign or note; 1601
 * already saved; 1602 the link does not allow saving; 1700 over the quota.</li>
 * <li>GET /user/personality/color?updateTime= : the stored colours {updateTime, colors} (data null
 * when none). POST /user/personality/color?colors=&updateTime= : stores them (0); 1480 without
 * colours; 1481 when the stored ones are the same; 1482 with the stored ones when those are
 * newer.</li>
 * </ul>
 * The share page itself (www.notes.example) is not served. Started by {@link #install()} after
 * {@link LocalServers#start()}.
 */
public final class StorageServer implements LocalServers.Host {

    public static final String APP_ID = "1250000000";
    public static final String BUCKET = "notes";
    public static final String REGION = "ap-guangzhou";
    public static final long DEFAULT_TOTAL_SPACE = 500L * 1024 * 1024;
    private static final long STS_SECONDS = 30 * 60;
    private static final String SHARE_PAGE = "https://www.notes.example/share/note";
    /** our code: the share link does not allow saving its notes */
    private static final int NOT_SAVABLE = 1602;

    private static final class User {
        final Map<String, NoteProto.Note> notes = new LinkedHashMap<>();
        final Map<String, CategoryProto.Category> categories = new LinkedHashMap<>();
        /** "sign/noteId" -> id of the copy saved from it */
        final Map<String, String> copies = new HashMap<>();
        long totalSpace = DEFAULT_TOTAL_SPACE;
        String colors;
        long colorsTime;
    }

    private static final class Share {
        final String userId;
        final Map<String, Integer> notes;
        final boolean savable;

        Share(String userId, Map<String, Integer> notes, boolean savable) {
            this.userId = userId;
            this.notes = notes;
            this.savable = savable;
        }
    }

    /** The server installed last, whose figures the account server's user info carries. */
    private static StorageServer installed;

    private final ObjectStore objectStore;
    private final String bucketHost;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private long lastTime;
    private long lastId = 100000;

    private StorageServer(ObjectStore objectStore) {
        this.objectStore = objectStore;
        this.bucketHost = objectStore.addBucket(APP_ID, BUCKET, REGION);
    }

    /** A new, empty storage server and object store, answering for their hosts. */
    public static StorageServer install() {
        StorageServer server = new StorageServer(new ObjectStore());
        installed = server;
        LocalServers.register(server, "server.example", "test.server.example",
                "download.service.example/user/personality/color", "dev.service.example/user/personality/color",
                "api.service.example/storage/share", "dev.service.example/storage/share");
        return server;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    /** The user's {totalSpace, usedSpace} on the server installed last, as /storage/space; null when none is. */
    static long[] space(String userId) {
        StorageServer server = installed;
        if (server == null) {
            return null;
        }
        synchronized (server) {
            User user = server.user(userId);
            return new long[]{user.totalSpace, server.usedSpace(userId, user)};
        }
    }

    /** The user's cloud quota in bytes. */
    public synchronized void setTotalSpace(String userId, long bytes) {
        user(userId).totalSpace = bytes;
    }

    @Override
    public synchronized LocalServers.Response answer(LocalServers.Request request) throws Exception {
        String userId = request.header("userId");
        String token = request.header("token");
        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            LocalServers.Response response = json(1401, "unauthorized", null, System.currentTimeMillis());
            return new LocalServers.Response(401, response.contentType, response.body);
        }
        User user = user(userId);
        Map<String, String> query = params(request.query);
        String path = request.path;
        boolean get = "GET".equals(request.method);
        boolean post = "POST".equals(request.method);
        try {
            if (get && path.equals("/storage/space")) {
                JsonObject data = new JsonObject();
                data.addProperty("totalSpace", user.totalSpace);
                data.addProperty("usedSpace", usedSpace(userId, user));
                return json(0, "", data, now());
            }
            if (get && path.equals("/storage/ros/sts")) {
                return sts();
            }
            if (get && path.equals("/storage/cate/note/ids")) {
                return clusters(user, parseLong(query.get("globalSyncDate")));
            }
            if (get && path.equals("/storage/cate/default")) {
                CategoryProto.CategoryResp.Builder resp = CategoryProto.CategoryResp.newBuilder().setTimestamp(now());
                for (CategoryProto.Category category : user.categories.values()) {
                    if (!category.getDelFlag() && category.getCategoryType() == 1) {
                        resp.setCategory(category);
                    }
                }
                return proto(resp.build());
            }
            if (get && path.startsWith("/storage/category/")) {
                CategoryProto.Category category = user.categories.get(decode(path.substring("/storage/category/".length())));
                CategoryProto.CategoryResp.Builder resp = CategoryProto.CategoryResp.newBuilder().setTimestamp(now());
                if (category == null || category.getDelFlag()) {
                    resp.setErrorCode(1631);
                } else {
                    resp.setCategory(category);
                }
                return proto(resp.build());
            }
            if (post && path.equals("/storage/category")) {
                return proto(updateCategory(user, CategoryProto.Category.parseFrom(request.body)));
            }
            if (get && path.equals("/storage/note/draw")) {
                NoteProto.Note note = user.notes.get(query.getOrDefault("noteId", ""));
                NoteProto.NoteResp.Builder resp = NoteProto.NoteResp.newBuilder().setTimestamp(now());
                if (note == null || note.getDelFlag()) {
                    resp.setErrorCode(1600);
                } else {
                    resp.setNote(view(user, note, (int) parseLong(query.get("serverOprNo"))));
                }
                return proto(resp.build());
            }
            if (post && path.equals("/storage/note/draw")) {
                return proto(updateNote(userId, user, NoteProto.Note.parseFrom(request.body)));
            }
            if (post && path.equals("/storage/note/copy")) {
                return proto(copyNote(userId, user, query.get("sign"), query.get("noteId"),
                        (int) parseLong(query.get("sharedOprNo"))));
            }
            if (post && path.equals("/storage/share/apply/multi")) {
                return share(userId, user, params(request.bodyText()));
            }
            if (get && path.startsWith("/storage/share/note/thumbnail/")) {
                return thumbnail(decode(path.substring("/storage/share/note/thumbnail/".length())), query.get("sign"));
            }
            if (path.equals("/user/personality/color") && (get || post)) {
                return get ? colors(user, 0) : updateColors(user, query.get("colors"), parseLong(query.get("updateTime")));
            }
        } catch (InvalidProtocolBufferException e) {
            LocalServers.Response response = json(400, "bad protobuf body: " + e.getMessage(), null, now());
            return new LocalServers.Response(400, response.contentType, response.body);
        }
        return LocalServers.Response.status(404);
    }

    private User user(String userId) {
        return users.computeIfAbsent(userId, id -> new User());
    }

    /** server time in ms, strictly increasing */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private long usedSpace(String userId, User user) {
        long used = objectStore.bytesUnder(bucketHost, userId + "/");
        for (NoteProto.Note note : user.notes.values()) {
            if (!note.getDelFlag()) {
                used += note.getSerializedSize();
            }
        }
        return used;
    }

    private LocalServers.Response sts() {
        String secretId = "AKID" + UUID.randomUUID().toString().replace("-", "");
        String secretKey = UUID.randomUUID().toString().replace("-", "");
        String sessionToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        long time = now();
        long expiredTime = time / 1000 + STS_SECONDS;
        objectStore.grant(secretId, secretKey, sessionToken, expiredTime);
        JsonObject data = new JsonObject();
        data.addProperty("tmpSecretId", secretId);
        data.addProperty("tmpSecretKey", secretKey);
        data.addProperty("sessionToken", sessionToken);
        data.addProperty("expiredTime", expiredTime);
        data.addProperty("appId", APP_ID);
        data.addProperty("region", REGION);
        data.addProperty("bucket", BUCKET);
        return json(0, "", data, time);
    }

    private LocalServers.Response clusters(User user, long since) {
        SimpleRespProto.ClusterResp.Builder resp = SimpleRespProto.ClusterResp.newBuilder();
        for (CategoryProto.Category category : user.categories.values()) {
            if (category.getSyncDate() > since) {
                resp.addCluster(SimpleRespProto.Cluster.newBuilder().setId(category.getCateId())
                        .setUuid(category.getUuid()).setParentUuid(category.getParentUuid()).setType(1)
                        .setSyncDate(category.getSyncDate()).setDelFlag(category.getDelFlag()));
            }
        }
        for (NoteProto.Note note : user.notes.values()) {
            if (note.getSyncDate() > since) {
                resp.addCluster(cluster(note));
            }
        }
        return proto(resp.setTimestamp(now()).build());
    }

    private static SimpleRespProto.Cluster cluster(NoteProto.Note note) {
        return SimpleRespProto.Cluster.newBuilder().setId(note.getNoteId()).setUuid(note.getUuid())
                .setParentUuid(note.getParentUuid()).setType(0).setSyncDate(note.getSyncDate())
                .setDelFlag(note.getDelFlag()).build();
    }

    private CategoryProto.CategoryResp updateCategory(User user, CategoryProto.Category request) {
        CategoryProto.Category existing = null;
        for (CategoryProto.Category category : user.categories.values()) {
            if (request.getCateId().isEmpty() ? category.getUuid().equals(request.getUuid())
                    : category.getCateId().equals(request.getCateId())) {
                existing = category;
            }
        }
        CategoryProto.CategoryResp.Builder resp = CategoryProto.CategoryResp.newBuilder();
        if (existing != null && existing.getDelFlag() && !request.getDelFlag()) {
            return resp.setErrorCode(1630).setCategory(existing).setTimestamp(now()).build();
        }
        if (existing != null && !request.getDelFlag() && existing.getSyncDate() > request.getSyncDate()
                && existing.getModifyDate() > request.getModifyDate()) {
            return resp.setErrorCode(1634).setCategory(existing).setTimestamp(now()).build();
        }
        if (existing == null && request.getDelFlag()) {
            // nothing here to delete
            return resp.setCategory(request).setTimestamp(now()).build();
        }
        if (existing != null && existing.getDelFlag()) {
            return resp.setCategory(existing).setTimestamp(now()).build();
        }
        long time = now();
        CategoryProto.Category stored = request.toBuilder()
                .setCateId(existing != null ? existing.getCateId() : newId())
                .setSyncDate(time).build();
        user.categories.put(stored.getCateId(), stored);
        if (!stored.getDelFlag() && stored.getCategoryType() == 1) {
            for (CategoryProto.Category category : new ArrayList<>(user.categories.values())) {
                if (category != stored && !category.getDelFlag() && category.getCategoryType() == 1) {
                    user.categories.put(category.getCateId(), category.toBuilder().setCategoryType(3).setSyncDate(now()).build());
                }
            }
        }
        return resp.setCategory(stored).setTimestamp(time).build();
    }

    /** The note as answered: serverOprNo = its operation count, sc.newPid = its parent, draws numbered above from (none for -1). */
    private NoteProto.Note view(User user, NoteProto.Note note, int from) {
        NoteProto.SimpleCategory.Builder sc = NoteProto.SimpleCategory.newBuilder().setNewPid(note.getParentUuid());
        for (CategoryProto.Category category : user.categories.values()) {
            if (!note.getParentUuid().isEmpty() && category.getUuid().equals(note.getParentUuid())) {
                sc.setCateId(category.getCateId());
            }
        }
        NoteProto.Note.Builder view = note.toBuilder().clearDraws().setServerOprNo(note.getCurOprNo()).setSc(sc);
        if (from >= 0) {
            for (NoteProto.Draw draw : note.getDrawsList()) {
                if (draw.getNumber() > from) {
                    view.addDraws(draw);
                }
            }
        }
        return view.build();
    }

    private NoteProto.NoteResp updateNote(String userId, User user, NoteProto.Note request) {
        NoteProto.NoteResp.Builder resp = NoteProto.NoteResp.newBuilder();
        NoteProto.Note existing = null;
        if (!request.getNoteId().isEmpty()) {
            existing = user.notes.get(request.getNoteId());
            if (existing == null) {
                return resp.setErrorCode(1612).setTimestamp(now()).build();
            }
        } else {
            for (NoteProto.Note note : user.notes.values()) {
                if (note.getUuid().equals(request.getUuid())) {
                    existing = note;
                }
            }
        }
        boolean sendsDraws = request.getDrawsCount() > 0;
        if (existing != null && existing.getDelFlag()) {
            if (request.getDelFlag()) {
                return resp.setNote(view(user, existing, -1)).setTimestamp(now()).build();
            }
            if (!sendsDraws) {
                return resp.setErrorCode(1614).setNote(view(user, existing, -1)).setTimestamp(now()).build();
            }
        } else if (existing != null && existing.getCurOprNo() > request.getServerOprNo() && !resent(existing, request)) {
            int code = request.getDelFlag() ? 1620 : sendsDraws ? 1610 : 1613;
            return resp.setErrorCode(code).setNote(view(user, existing, request.getServerOprNo())).setTimestamp(now()).build();
        }
        if (existing == null && request.getDelFlag()) {
            // nothing here to delete
            return resp.setNote(request.toBuilder().clearDraws()).setTimestamp(now()).build();
        }

        String parent = request.getParentUuid();
        if (request.hasSc() && !request.getSc().getCateId().isEmpty()) {
            CategoryProto.Category category = user.categories.get(request.getSc().getCateId());
            if (category != null && !category.getDelFlag()) {
                parent = category.getUuid();
            }
        }
        NoteProto.Note.Builder stored = request.toBuilder().clearSc().clearDraws().setParentUuid(parent);
        int code = 0;
        int count = request.getCurOprNo();
        if (existing == null) {
            stored.setNoteId(newId()).addAllDraws(request.getDrawsList());
        } else {
            stored.setNoteId(existing.getNoteId()).setUuid(existing.getUuid()).addAllDraws(existing.getDrawsList());
            for (NoteProto.Draw draw : request.getDrawsList()) {
                if (draw.getNumber() > existing.getCurOprNo()) {
                    stored.addDraws(draw);
                }
            }
            if (existing.getBgUpdateTime() > request.getBgUpdateTime() && !existing.getBgImgKey().equals(request.getBgImgKey())) {
                code = 1615;
                stored.setBgImgKey(existing.getBgImgKey()).setBgImgType(existing.getBgImgType())
                        .setBgUpdateTime(existing.getBgUpdateTime()).setMountedImages(existing.getMountedImages());
            }
            count = Math.max(count, existing.getCurOprNo());
        }
        for (NoteProto.Draw draw : stored.getDrawsList()) {
            count = Math.max(count, draw.getNumber());
        }
        stored.setCurOprNo(count).setServerOprNo(count);
        if (existing != null && existing.getDelFlag()) {
            code = 1611;
        }
        NoteProto.Note note = stored.build();
        long grows = note.getDelFlag() ? 0 : note.getSerializedSize()
                - (existing == null || existing.getDelFlag() ? 0 : existing.getSerializedSize());
        if (grows > 0 && usedSpace(userId, user) + grows > user.totalSpace) {
            return resp.setErrorCode(1700).setTimestamp(now()).build();
        }
        long time = now();
        note = note.toBuilder().setSyncDate(time).build();
        user.notes.put(note.getNoteId(), note);
        return resp.setErrorCode(code).setNote(view(user, note, -1)).setTimestamp(time).build();
    }

    /** A note sent again as new (no noteId) that carries every stored draw unchanged: its answer was lost. */
    private static boolean resent(NoteProto.Note existing, NoteProto.Note request) {
        if (!request.getNoteId().isEmpty()) {
            return false;
        }
        Map<Integer, NoteProto.Draw> sent = new HashMap<>();
        for (NoteProto.Draw draw : request.getDrawsList()) {
            sent.put(draw.getNumber(), draw);
        }
        for (NoteProto.Draw draw : existing.getDrawsList()) {
            if (!draw.equals(sent.get(draw.getNumber()))) {
                return false;
            }
        }
        return true;
    }

    private LocalServers.Response share(String userId, User user, Map<String, String> form) {
        Map<String, Integer> notes = new LinkedHashMap<>();
        for (String id : form.getOrDefault("ids", "").split(",")) {
            int dash = id.lastIndexOf('-');
            String noteId = dash < 0 ? id : id.substring(0, dash);
            NoteProto.Note note = user.notes.get(noteId);
            if (note == null || note.getDelFlag()) {
                return json(1600, "note not found: " + noteId, null, now());
            }
            notes.put(noteId, dash < 0 ? note.getCurOprNo() : (int) parseLong(id.substring(dash + 1)));
        }
        String sign = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        shares.put(sign, new Share(userId, notes, "1".equals(form.get("saveFlag"))));
        for (String noteId : notes.keySet()) {
            String thumbnail = user.notes.get(noteId).getThumbnailKey();
            if (!thumbnail.isEmpty()) {
                objectStore.setPublicRead(bucketHost, thumbnail);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", SHARE_PAGE + "?sign=" + sign + "&ids=" + encode(form.getOrDefault("ids", "")));
        return json(0, "", data, now());
    }

    private LocalServers.Response thumbnail(String noteId, String sign) {
        Share share = sign == null ? null : shares.get(sign);
        NoteProto.Note note = share == null || !share.notes.containsKey(noteId) ? null
                : user(share.userId).notes.get(noteId);
        if (note == null || note.getDelFlag()) {
            return json(1600, "note not found", null, now());
        }
        JsonObject data = new JsonObject();
        data.addProperty("thumbUrl", note.getThumbnailKey().isEmpty() ? ""
                : "https://" + bucketHost + "/" + encode(note.getThumbnailKey()).replace("%2F", "/"));
        return json(0, "", data, now());
    }

    private SimpleRespProto.SimpleClusterResp copyNote(String userId, User user, String sign, String noteId, int sharedOprNo) {
        SimpleRespProto.SimpleClusterResp.Builder resp = SimpleRespProto.SimpleClusterResp.newBuilder();
        Share share = sign == null ? null : shares.get(sign);
        NoteProto.Note source = share == null || !share.notes.containsKey(noteId) ? null
                : user(share.userId).notes.get(noteId);
        if (source == null || source.getDelFlag()) {
            return resp.setErrorCode(1600).build();
        }
        if (!share.savable) {
            return resp.setErrorCode(NOT_SAVABLE).build();
        }
        String copyKey = sign + "/" + noteId;
        NoteProto.Note earlier = user.notes.get(user.copies.getOrDefault(copyKey, ""));
        if (earlier != null && !earlier.getDelFlag()) {
            return resp.setErrorCode(1601).build();
        }
        int upTo = sharedOprNo > 0 ? Math.min(sharedOprNo, source.getCurOprNo()) : source.getCurOprNo();
        long time = now();
        NoteProto.Note.Builder copy = source.toBuilder().clearDraws().clearSc().setNoteId(newId())
                .setUuid(UUID.randomUUID().toString()).setParentUuid("").setCurOprNo(upTo).setServerOprNo(upTo)
                .setCreateDate(time).setModifyDate(time).setTopDate(0).setSyncDate(time);
        for (NoteProto.Draw draw : source.getDrawsList()) {
            if (draw.getNumber() <= upTo) {
                copy.addDraws(draw);
            }
        }
        String background = source.getBgImgKey();
        if (!background.isEmpty()) {
            String copiedBackground = userId + "/background/" + background.substring(background.lastIndexOf('/') + 1);
            if (!copiedBackground.equals(background) && objectStore.copy(bucketHost, background, copiedBackground)) {
                copy.setBgImgKey(copiedBackground);
            }
        }
        NoteProto.Note note = copy.build();
        if (usedSpace(userId, user) + note.getSerializedSize() > user.totalSpace) {
            return resp.setErrorCode(1700).build();
        }
        user.notes.put(note.getNoteId(), note);
        user.copies.put(copyKey, note.getNoteId());
        return resp.setCluster(cluster(note)).build();
    }

    private LocalServers.Response colors(User user, int code) {
        JsonObject data = null;
        if (user.colors != null) {
            data = new JsonObject();
            data.addProperty("updateTime", user.colorsTime);
            data.addProperty("colors", user.colors);
        }
        return json(code, "", data, now());
    }

    private LocalServers.Response updateColors(User user, String colors, long updateTime) {
        if (colors == null || colors.isEmpty()) {
            return json(1480, "no colours", null, now());
        }
        if (user.colors != null && user.colorsTime > updateTime) {
            return colors(user, 1482);
        }
        if (colors.equals(user.colors) && user.colorsTime == updateTime) {
            return colors(user, 1481);
        }
        user.colors = colors;
        user.colorsTime = updateTime;
        return colors(user, 0);
    }

    private static LocalServers.Response proto(MessageLite message) {
        return new LocalServers.Response(200, "application/x-protobuf", message.toByteArray());
    }

    private static LocalServers.Response json(int errorCode, String errorMessage, JsonElement data, long timestamp) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", errorCode);
        body.addProperty("errorMessage", errorMessage);
        if (data != null) {
            body.add("data", data);
        }
        body.addProperty("timestamp", timestamp);
        return LocalServers.Response.json(body.toString());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
