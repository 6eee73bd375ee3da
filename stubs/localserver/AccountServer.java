/*
 * Plain stand-in of the app's account server (sign-in service; not a rebuild of it), answering in
 * this process through LocalServers for the hosts the account client uses (net.ConnectService:
 * dev.service.example in debug, download.service.example). It answers the endpoints the app calls
 * from what it was sent and keeps only the users, codes and sessions it was told about (no canned
 * users):
 *   GET  /auth/register/check            1301 the account exists (data.portraitMin), 1300 it is free
 *   GET  /auth/phone|email/code/obtain   sends a new 6-digit code to the number or address
 *   GET  /auth/phone|email/code/check    a right code gives data.sign, a wrong one 1305; an email's
 *                                        code stays for the sign-up, which registers with the code
 *   POST /auth/account/register          a new account from a phone's sign or an email's code
 *   POST /auth/account/login             password login; POST /auth/code/login code login
 *   POST /auth/password/reset/verify     code -> data.sign; POST /auth/password/reset new password
 *   POST /auth/third/checkBinding        logs in the account a third-party id is bound to, else 1700
 *   GET  /user/info, PUT /user/info/update, DELETE /user/logout, GET /user/token/refresh
 *   POST /user/third/binding|unbinding, GET /user/third/bindingList, POST /user/account/rebind
 *   POST /user/deviceInfo/upload, POST /auth/feedback, GET /user/email/activation/send
 *   GET  /user/help                      the help page's address, with or without a session
 * The user info carries the user's cloud figures (usedStorage, totalStorage) from the StorageServer
 * installed last.
 * Answers are HTTP 200 with {errorCode, errorMessage, data, timestamp}; a login also sends the
 * session in the "token" header. One session per user: a later login takes the session, and a
 * request with the earlier token gets 1409 with the new device and login time (KickInfo); an
 * unknown token gets 1401.
 * The app encrypts passwords and the phone number of a code request with an RSA key that is masked
 * in its sources, so they arrive empty: a password is kept and compared as sent, and a code asked
 * for an unreadable number is kept as sent to an unknown number and accepted once for the number
 * that presents it. Codes "sent" are kept in an outbox that tests read (lastCodeSent).
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccountServer implements LocalServers.Host {

    public static final String[] HOSTS = {"dev.service.example", "download.service.example"};

    private static final class Account {
        long userId;
        String phone;
        String email;
        String password;
        String nickname;
        String sex = "0";
        String portraitMin;
        final Map<Integer, JsonObject> bindings = new LinkedHashMap<>();
        String token;
        String devIdentity;
        long loginTime;
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final List<String> CODES_TO_UNKNOWN = new ArrayList<>();
    private static final Map<String, String> SIGNS = new HashMap<>();
    private static final Map<String, Account> OLD_TOKENS = new HashMap<>();
    private static final List<String> FEEDBACK = new ArrayList<>();
    private static String lastCodeSent;
    private static long nextUserId = 10001;

    /** The feedback texts the server received, oldest first (for tests). */
    public static List<String> feedbackReceived() {
        synchronized (LOCK) {
            return new ArrayList<>(FEEDBACK);
        }
    }

    /** The last code the server "sent" by SMS or mail (for tests, which play the user). */
    public static String lastCodeSent() {
        synchronized (LOCK) {
            return lastCodeSent;
        }
    }

    @Override
    public LocalServers.Response answer(LocalServers.Request request) {
        synchronized (LOCK) {
            Map<String, String> query = parseQuery(request.query);
            JsonObject body = request.body.length == 0 ? new JsonObject() : parseObject(request.bodyText());
            String path = request.path;
            switch (request.method + " " + path) {
                case "GET /auth/register/check":
                    return registerCheck(query.get("username"));
                case "GET /auth/phone/code/obtain":
                    return sendCode(query.get("phone"));
                case "GET /auth/email/code/obtain":
                    return sendCode(lower(query.get("email")));
                case "GET /auth/phone/code/check":
                    return checkCode(query.get("phone"), query.get("code"), false);
                case "GET /auth/email/code/check":
                    return checkCode(lower(query.get("email")), query.get("code"), true);
                case "POST /auth/account/register":
                    return register(body, request);
                case "POST /auth/account/login":
                    return passwordLogin(body, request);
                case "POST /auth/code/login":
                    return codeLogin(body, request);
                case "POST /auth/password/reset/verify":
                    return checkCode(username(body), string(body, "code"), false);
                case "POST /auth/password/reset":
                    return resetPassword(body, request);
                case "POST /auth/third/checkBinding":
                    return thirdPartyLogin(body, request);
                case "POST /auth/feedback":
                    FEEDBACK.add(string(body, "content"));
                    return ok(JsonNull.INSTANCE);
                case "GET /user/help":
                    return ok(new Gson().toJsonTree("https://" + HOSTS[0] + "/help/" + query.get("language")
                            + "-" + query.get("region") + ".html"));
                default:
                    break;
            }
            if (!path.startsWith("/user/")) {
                return LocalServers.Response.status(404);
            }
            String token = request.header("token");
            Account account = sessionOf(token);
            if (account == null) {
                Account taken = OLD_TOKENS.get(token);
                if (taken != null) {
                    JsonObject kick = new JsonObject();
                    kick.addProperty("devIdentity", taken.devIdentity);
                    kick.addProperty("lastLoginTime", taken.loginTime / 1000);
                    return answer(1409, "logged in on another device", kick);
                }
                return answer(1401, "not logged in", JsonNull.INSTANCE);
            }
            switch (request.method + " " + path) {
                case "GET /user/info":
                    return ok(userJson(account));
                case "PUT /user/info/update":
                    if (body.has("nickName") && !body.get("nickName").isJsonNull()) {
                        account.nickname = string(body, "nickName");
                    }
                    if (body.has("sex") && !body.get("sex").isJsonNull()) {
                        account.sex = string(body, "sex");
                    }
                    return ok(userJson(account));
                case "DELETE /user/logout":
                    account.token = null;
                    return ok(JsonNull.INSTANCE);
                case "GET /user/token/refresh": {
                    account.token = newToken();
                    JsonObject data = new JsonObject();
                    data.addProperty("token", account.token);
                    return ok(data);
                }
                case "POST /user/third/binding":
                    return bind(account, body);
                case "POST /user/third/unbinding":
                    account.bindings.remove(integer(body, "source"));
                    return ok(JsonNull.INSTANCE);
                case "GET /user/third/bindingList": {
                    JsonArray list = new JsonArray();
                    account.bindings.values().forEach(list::add);
                    JsonObject data = new JsonObject();
                    data.add("userInfos", list);
                    return ok(data);
                }
                case "POST /user/account/rebind":
                    return rebind(account, body);
                case "POST /user/deviceInfo/upload":
                    return ok(JsonNull.INSTANCE);
                case "GET /user/email/activation/send":
                    return account.email == null ? answer(1300, "no email", JsonNull.INSTANCE) : ok(JsonNull.INSTANCE);
                default:
                    return LocalServers.Response.status(404);
            }
        }
    }

    private LocalServers.Response registerCheck(String username) {
        Account account = ACCOUNTS.get(lower(username));
        if (account == null) {
            return answer(1300, "account is free", JsonNull.INSTANCE);
        }
        JsonObject data = new JsonObject();
        data.addProperty("portraitMin", account.portraitMin);
        return answer(1301, "account exists", data);
    }

    private LocalServers.Response sendCode(String address) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        if (address == null || address.isEmpty()) {
            CODES_TO_UNKNOWN.add(code);
        } else {
            CODES.put(address, code);
        }
        lastCodeSent = code;
        return ok(JsonNull.INSTANCE);
    }

    /** Takes a code sent to the address (or to an unreadable number) once. */
    private boolean takeCode(String address, String code) {
        if (code == null) {
            return false;
        }
        if (code.equals(CODES.get(address))) {
            CODES.remove(address);
            return true;
        }
        return address != null && !address.contains("@") && CODES_TO_UNKNOWN.remove(code);
    }

    /** keep: a right code stays for the request that takes it after the check. */
    private LocalServers.Response checkCode(String address, String code, boolean keep) {
        if (!takeCode(lower(address), code)) {
            return answer(1305, "wrong code", JsonNull.INSTANCE);
        }
        if (keep) {
            CODES.put(lower(address), code);
        }
        String sign = UUID.randomUUID().toString();
        SIGNS.put(sign, lower(address));
        JsonObject data = new JsonObject();
        data.addProperty("sign", sign);
        return ok(data);
    }

    private LocalServers.Response register(JsonObject body, LocalServers.Request request) {
        String username = username(body);
        if (ACCOUNTS.containsKey(username)) {
            return answer(1301, "account exists", JsonNull.INSTANCE);
        }
        boolean proven = body.has("sign") && !body.get("sign").isJsonNull()
                ? username.equals(SIGNS.remove(string(body, "sign")))
                : takeCode(username, string(body, "code"));
        if (!proven) {
            return answer(1305, "wrong code", JsonNull.INSTANCE);
        }
        Account account = new Account();
        account.userId = nextUserId++;
        if (username.contains("@")) {
            account.email = username;
        } else {
            account.phone = username;
        }
        account.password = string(body, "password");
        ACCOUNTS.put(username, account);
        return login(account, request);
    }

    private LocalServers.Response passwordLogin(JsonObject body, LocalServers.Request request) {
        Account account = ACCOUNTS.get(username(body));
        if (account == null) {
            return answer(1300, "no such account", JsonNull.INSTANCE);
        }
        if (!java.util.Objects.equals(account.password, string(body, "password"))) {
            return answer(1306, "wrong password", JsonNull.INSTANCE);
        }
        return login(account, request);
    }

    private LocalServers.Response codeLogin(JsonObject body, LocalServers.Request request) {
        String username = username(body);
        Account account = ACCOUNTS.get(username);
        if (account == null) {
            return answer(1300, "no such account", JsonNull.INSTANCE);
        }
        if (!takeCode(username, string(body, "code"))) {
            return answer(1305, "wrong code", JsonNull.INSTANCE);
        }
        return login(account, request);
    }

    private LocalServers.Response resetPassword(JsonObject body, LocalServers.Request request) {
        String username = username(body);
        Account account = ACCOUNTS.get(username);
        if (account == null || !username.equals(SIGNS.remove(string(body, "sign")))) {
            return answer(1305, "wrong code", JsonNull.INSTANCE);
        }
        account.password = string(body, "password");
        return login(account, request);
    }

    private LocalServers.Response thirdPartyLogin(JsonObject body, LocalServers.Request request) {
        Integer source = integer(body, "source");
        String uid = string(body, "uid");
        for (Account account : ACCOUNTS.values()) {
            JsonObject binding = account.bindings.get(source);
            if (binding != null && uid != null && uid.equals(string(binding, "uid"))) {
                return login(account, request);
            }
        }
        return answer(1700, "third-party account not bound", JsonNull.INSTANCE);
    }

    private LocalServers.Response bind(Account account, JsonObject body) {
        Integer source = integer(body, "source");
        String uid = string(body, "uid");
        for (Account other : ACCOUNTS.values()) {
            JsonObject binding = other.bindings.get(source);
            if (other != account && binding != null && uid != null && uid.equals(string(binding, "uid"))) {
                return answer(1702, "bound to another account", JsonNull.INSTANCE);
            }
        }
        JsonObject binding = new JsonObject();
        binding.addProperty("source", source);
        binding.addProperty("uid", uid);
        binding.addProperty("nickname", string(body, "nickname"));
        account.bindings.put(source, binding);
        if (account.nickname == null) {
            account.nickname = string(body, "nickname");
        }
        if (account.portraitMin == null) {
            account.portraitMin = string(body, "headImgUrl");
        }
        return ok(userJson(account));
    }

    private LocalServers.Response rebind(Account account, JsonObject body) {
        String username = username(body);
        String original = body.has("original") ? lower(string(body, "original")) : null;
        boolean email = username.contains("@");
        if (original != null && !original.equals(email ? account.email : account.phone)) {
            return answer(1701, "not the bound account", JsonNull.INSTANCE);
        }
        if (ACCOUNTS.containsKey(username)) {
            return answer(1301, "account exists", JsonNull.INSTANCE);
        }
        if (!takeCode(username, string(body, "code"))) {
            return answer(1305, "wrong code", JsonNull.INSTANCE);
        }
        String old = email ? account.email : account.phone;
        if (old != null) {
            ACCOUNTS.remove(old);
        }
        if (email) {
            account.email = username;
        } else {
            account.phone = username;
        }
        ACCOUNTS.put(username, account);
        return ok(userJson(account));
    }

    private LocalServers.Response login(Account account, LocalServers.Request request) {
        newSession(account, request.header("devIdentity"));
        return ok(userJson(account)).header("token", account.token);
    }

    /** The user signs in on another device (for tests and the start command, which play the user). */
    public static String signInElsewhere(String username) {
        synchronized (LOCK) {
            Account account = ACCOUNTS.get(lower(username));
            if (account == null) {
                throw new IllegalArgumentException("no account " + username);
            }
            newSession(account, "Android 15;another phone");
            return account.token;
        }
    }

    /** One session per user: the earlier one's token now gets 1409. */
    private static void newSession(Account account, String devIdentity) {
        if (account.token != null) {
            OLD_TOKENS.put(account.token, account);
        }
        account.token = newToken();
        account.devIdentity = devIdentity;
        account.loginTime = System.currentTimeMillis();
    }

    private static Account sessionOf(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Account account : ACCOUNTS.values()) {
            if (token.equals(account.token)) {
                return account;
            }
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", account.userId);
        user.addProperty("username", account.phone != null ? account.phone : account.email);
        user.addProperty("phone", account.phone);
        user.addProperty("email", account.email);
        user.addProperty("nickname", account.nickname);
        user.addProperty("sex", account.sex);
        user.addProperty("portraitMin", account.portraitMin);
        user.addProperty("portraitMax", account.portraitMin);
        long[] space = StorageServer.space(String.valueOf(account.userId));
        if (space != null) {
            user.addProperty("totalStorage", space[0]);
            user.addProperty("usedStorage", space[1]);
        }
        return user;
    }

    private static LocalServers.Response ok(JsonElement data) {
        return answer(0, "ok", data);
    }

    private static LocalServers.Response answer(int errorCode, String message, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errorCode);
        json.addProperty("errorMessage", message);
        json.add("data", data);
        json.addProperty("timestamp", System.currentTimeMillis());
        return LocalServers.Response.json(json.toString());
    }

    private static String username(JsonObject body) {
        return lower(string(body, "username"));
    }

    private static String lower(String text) {
        return text == null ? null : text.trim().toLowerCase();
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Integer integer(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    private static JsonObject parseObject(String text) {
        JsonElement json = new JsonParser().parse(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /** Query parameters with %-escapes decoded; a '+' stays a '+' (the app sends "+86..." unencoded). */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) {
            return values;
        }
        for (Iterator<String> it = List.of(query.split("&")).iterator(); it.hasNext(); ) {
            String pair = it.next();
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(name, URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return values;
    }
}
