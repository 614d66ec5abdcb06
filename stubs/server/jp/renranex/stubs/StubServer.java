package jp.renranex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the talk service (app.captions.example) and its push-notification registry
 * (apns.captions.example): an HTTPS server on stub.address:443 that keeps users, talks, their
 * message logs, invitations, web publishing, profile pictures and registered devices in memory.
 * It also answers the admin and words services (word-register login, background images,
 * notifications, shared dictionaries, own words) and stands in for the business sign-in service
 * (backend.example) from stubs/data/accounts.json, and takes talk-log uploads (admin service),
 * stored under target/stub-uploads.
 * It runs as its own JVM (Robolectric's security provider would break its TLS inside the test
 * JVM): tests and the start command call {@link #startProcess()}; the key pair is made by keytool
 * in the build. The server exits when its parent closes its standard input.
 */
public class StubServer {

    static HttpsServer server;
    static int nextUserId = 1000;
    static final Map<String, JSONObject> talks = new HashMap<>();
    static final Map<String, List<JSONObject>> logs = new HashMap<>();
    static final Map<String, List<JSONObject>> options = new HashMap<>();
    static final Map<String, List<JSONObject>> invitations = new HashMap<>();
    static final Map<String, JSONObject> webTalks = new HashMap<>();
    static final Map<String, JSONObject> pictures = new HashMap<>();
    /** Registered devices by talkId, and the notifications sent to each device token. */
    public static final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    public static final Map<String, List<String>> notifications = new HashMap<>();
    /** Log upload keys given out, with the account each was given to. */
    static final Map<String, String> uploadKeys = new HashMap<>();

    /** The own words each account uploaded (words service). */
    static final Map<String, JSONArray> profileWords = new HashMap<>();

    /** The list under key in stubs/data/accounts.json (accounts, dictionaries, notifications). */
    static List<JSONObject> data(String key) throws Exception {
        JSONArray array = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/accounts.json")),
                StandardCharsets.UTF_8)).getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        start();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    static Process process;

    /** Starts the server in a child JVM with this class path, unless it is already answering. */
    public static synchronized void startProcess() throws Exception {
        String address = System.getProperty("stub.address", "127.0.0.1");
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket socket = new java.net.Socket(address, 443)) {
                return;
            } catch (java.io.IOException e) {
                if (process == null) {
                    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                            "-Dstub.address=" + address, "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                            StubServer.class.getName()).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub server did not start");
    }

    static void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    static void handle(HttpExchange exchange) {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject request = type != null && type.startsWith("multipart/form-data") ? multipart(raw, type)
                    : body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject response;
            synchronized (StubServer.class) {
                response = answer(exchange.getRequestURI().getPath(), request);
            }
            byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.has("status") || response.has("result") ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The parts of a multipart/form-data body by name; a file part also gives "<name>.filename". */
    static JSONObject multipart(byte[] raw, String type) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JSONObject fields = new JSONObject();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find()) {
                continue;
            }
            String value = part.substring(end + 4, part.length() - 2);
            fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            if (file.find()) {
                fields.put(name.group(1) + ".filename", file.group(1));
            }
        }
        return fields;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1).put("timestamp", System.currentTimeMillis() / 1000.0);
    }

    static JSONObject failed() throws Exception {
        return new JSONObject().put("status", 0);
    }

    /** The talk of request "t" when "k" (or "lgid" = key_talkId) holds its entry key; else null. */
    static JSONObject talk(JSONObject r) {
        JSONObject talk = talks.get(r.optString("t"));
        if (talk == null) {
            return null;
        }
        String key = r.has("k") ? r.optString("k") : r.optString("lgid").replace("_" + r.optString("t"), "");
        return talk.optString("entryKey").equals(key) ? talk : null;
    }

    /** Appends a message or option to a talk's log unless its uuid is there already. */
    static JSONObject append(Map<String, List<JSONObject>> store, JSONObject talk, JSONObject entry) throws Exception {
        List<JSONObject> log = store.get(talk.getString("talkId"));
        String uuid = entry.optString("uuid");
        for (JSONObject old : log) {
            if (!uuid.isEmpty() && uuid.equals(old.optString("uuid"))) {
                return counters(talk);
            }
        }
        log.add(entry);
        return counters(talk);
    }

    static JSONObject counters(JSONObject talk) throws Exception {
        int size = logs.get(talk.getString("talkId")).size();
        return ok().put("number", size).put("current", size);
    }

    static JSONObject answer(String path, JSONObject r) throws Exception {
        String u = r.optString("u");
        switch (path) {
            case "/push/initialize/": {
                String id = String.valueOf(nextUserId++);
                return ok().put("users", new JSONObject().put("id", id).put("name", r.optString("n")));
            }
            case "/push/openTalk/": {
                JSONObject talk = new JSONObject().put("talkId", UUID.randomUUID().toString())
                        .put("entryKey", UUID.randomUUID().toString().substring(0, 8)).put("owner", u);
                if (r.has("mt")) {
                    talk.put("b2b", r.getString("mt"));
                }
                talks.put(talk.getString("talkId"), talk);
                logs.put(talk.getString("talkId"), new ArrayList<>());
                options.put(talk.getString("talkId"), new ArrayList<>());
                talk.put("members", new JSONArray().put(u));
                JSONObject response = ok().put("talkId", talk.get("talkId")).put("entryKey", talk.get("entryKey"));
                return talk.has("b2b") ? response.put("b2b", talk.get("b2b")) : response;
            }
            case "/push/signTalk/": {
                JSONObject talk = talk(r);
                if (talk == null || talk.optBoolean("closed")) {
                    return failed();
                }
                talk.getJSONArray("members").put(u);
                return ok().put("talkId", talk.get("talkId")).put("entryKey", talk.get("entryKey"));
            }
            case "/pull/talkMember/": {
                JSONObject talk = talk(r);
                return talk == null ? failed() : ok().put("members", talk.getJSONArray("members"));
            }
            case "/push/awayTalk/":
            case "/push/entryStatus/":
                return talks.containsKey(r.optString("t")) ? ok() : failed();
            case "/push/closeTalk/": {
                JSONObject talk = talk(r);
                if (talk == null || !talk.getString("owner").equals(u)) {
                    return failed();
                }
                talk.put("closed", true);
                return ok();
            }
            case "/pull/talkCurrent/": {
                JSONObject talk = talk(r);
                return talk == null ? failed() : counters(talk);
            }
            case "/pull/talkMessage/": {
                JSONObject talk = talk(r);
                if (talk == null) {
                    return failed();
                }
                if (talk.optBoolean("closed")) {
                    return ok().put("status", 4);
                }
                // Messages from index l on, without the asker's own.
                JSONArray messages = new JSONArray();
                List<JSONObject> log = logs.get(talk.getString("talkId"));
                for (int i = Math.max(0, r.optInt("l")); i < log.size(); i++) {
                    if (!log.get(i).optString("u").equals(u)) {
                        messages.put(log.get(i));
                    }
                }
                // Each option reaches every other member once.
                JSONArray talkOptions = new JSONArray();
                for (JSONObject option : options.get(talk.getString("talkId"))) {
                    if (!option.getJSONArray("seen").toString().contains("\"" + u + "\"")) {
                        option.getJSONArray("seen").put(u);
                        JSONObject copy = new JSONObject(option.toString());
                        copy.remove("seen");
                        talkOptions.put(copy);
                    }
                }
                return counters(talk).put("messages", new JSONArray().put(messages)).put("options", new JSONArray().put(talkOptions));
            }
            case "/push/wedgeMessage/":
            case "/push/editMessage/":
            case "/push/deleteMessage/": {
                JSONObject talk = talk(r);
                if (talk == null || talk.optBoolean("closed")) {
                    return failed();
                }
                JSONObject entry = new JSONObject().put("u", u).put("uuid", r.optString("uuid")).put("meta", r.optString("mt"))
                        .put("message", r.optString("m"));
                if ("2".equals(r.optString("bc"))) {
                    entry.put("encodedImage", r.getString("ib"));
                }
                return append(logs, talk, entry);
            }
            case "/push/talkOption/":
            case "/push/lockMessage/":
            case "/push/unlockMessage/": {
                JSONObject talk = path.equals("/push/talkOption/") ? talks.get(r.optString("t")) : talk(r);
                if (talk == null) {
                    return failed();
                }
                // A lock or unlock is relayed as an option whose meta names the phase and the token.
                String meta = path.equals("/push/talkOption/") ? r.optString("mt")
                        : new JSONObject().put("phase", path.contains("unlock") ? "unlocked" : "locked").put("utteranceIdentifier", r.optString("token")).toString();
                options.get(talk.getString("talkId")).add(new JSONObject().put("u", u).put("target", r.optString("target"))
                        .put("meta", meta).put("seen", new JSONArray().put(u)));
                return ok();
            }
            case "/push/invite/": {
                invitations.computeIfAbsent(r.optString("i"), k -> new ArrayList<>())
                        .add(new JSONObject().put("u", u).put("mt", r.optString("mt")).put("timestamp", System.currentTimeMillis() / 1000));
                return ok();
            }
            case "/pull/invite/":
                return ok().put("invitations", new JSONArray(invitations.getOrDefault(u, new ArrayList<>())));
            case "/web/push/openWebTalk": {
                JSONObject talk = talk(r);
                String passcode = r.optString("p");
                if (talk == null || (!passcode.isEmpty() && passcode.length() < 8)) {
                    return failed();
                }
                String url = "talk/" + UUID.randomUUID().toString().substring(0, 12);
                webTalks.put(talk.getString("talkId"), new JSONObject().put("url", url).put("passcode", passcode));
                return ok().put("url", url);
            }
            case "/web/push/closeWebTalk": {
                JSONObject talk = talk(r);
                return talk == null || webTalks.remove(talk.getString("talkId")) == null ? failed() : ok();
            }
            case "/push/uploadPict/":
                pictures.put(u, new JSONObject().put("icon", r.optString("ic")).put("timestamp", System.currentTimeMillis() / 1000));
                return ok();
            case "/push/deletePict/":
                pictures.remove(u);
                return ok();
            case "/pull/checkPict/": {
                JSONArray updated = new JSONArray();
                JSONArray ids = r.optJSONArray("u");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject picture = pictures.get(ids.getString(i));
                    if (picture != null) {
                        updated.put(new JSONObject().put("u", ids.getString(i)).put("timestamp", picture.get("timestamp")));
                    }
                }
                return ok().put("updated", updated);
            }
            case "/pull/downloadPict/": {
                JSONObject picture = pictures.get(u);
                return picture == null ? ok().put("icon", "") : ok().put("icon", picture.get("icon")).put("updated", picture.get("timestamp"));
            }
            case "/api/registerDevice":
                devices.computeIfAbsent(r.optString("talkId"), k -> new HashMap<>()).put(r.optString("userId"), r);
                return ok();
            case "/api/unregisterDevice":
                devices.getOrDefault(r.optString("talkId"), new HashMap<>()).remove(r.optString("userId"));
                return ok();
            case "/api/updateDeviceStatus":
                return ok();
            case "/api/pushNewUtteranceNotification": {
                int sent = 0;
                for (JSONObject device : devices.getOrDefault(r.optString("talkId"), new HashMap<>()).values()) {
                    if (!device.optString("userId").equals(r.optString("userId"))) {
                        notifications.computeIfAbsent(device.optString("deviceToken"), k -> new ArrayList<>()).add(r.optString("talkId"));
                        sent++;
                    }
                }
                return ok().put("sent", sent);
            }
            case "/api/log/get_upload_key": {
                // Only a business account with its password (Base64) gets a key.
                String password = new String(Base64.getMimeDecoder().decode(r.optString("password")), StandardCharsets.UTF_8);
                for (JSONObject account : data("business")) {
                    if (account.getString("account").equals(r.optString("account")) && account.getString("password").equals(password)) {
                        String key = UUID.randomUUID().toString();
                        uploadKeys.put(key, r.optString("account"));
                        return ok().put("key", key);
                    }
                }
                return failed();
            }
            case "/account/talk/log/upload": {
                // A key serves one upload of its account; the log is kept under target/stub-uploads/<account>/.
                if (!r.optString("account").equals(uploadKeys.remove(r.optString("key")))) {
                    return new JSONObject();
                }
                java.nio.file.Path dir = java.nio.file.Paths.get("target", "stub-uploads", r.optString("account"));
                java.nio.file.Files.createDirectories(dir);
                java.nio.file.Files.writeString(dir.resolve(r.optString("log_file_upload.filename")), r.optString("log_file_upload"));
                return ok();
            }
            case "/api/login.php":
            case "/api/login_with_key.php": {
                // Stand-in for the business sign-in service (backend.example): the accounts of
                // stubs/data/accounts.json, by account and password or by key.
                for (JSONObject account : data("business")) {
                    if (path.endsWith("key.php") ? account.getString("key").equals(r.optString("key"))
                            : account.getString("account").equals(r.optString("account")) && account.getString("password").equals(r.optString("password"))) {
                        JSONObject info = new JSONObject(account.toString()).put("status", 1).put("Error", JSONObject.NULL);
                        info.remove("password");
                        info.remove("key");
                        info.remove("image");
                        return info;
                    }
                }
                return failed().put("Error", "The account or password is incorrect.");
            }
            case "/api/word/login_words_register/": {
                String password = new String(Base64.getMimeDecoder().decode(r.optString("password")), StandardCharsets.UTF_8);
                for (JSONObject account : data("words")) {
                    if (account.getString("account").equals(r.optString("account")) && account.getString("password").equals(password)) {
                        return ok();
                    }
                }
                return failed();
            }
            case "/api/image/download_bg/":
                for (JSONObject account : data("business")) {
                    if (account.getString("account").equals(r.optString("account")) && account.has("image")) {
                        return ok().put("image", account.getString("image"));
                    }
                }
                return failed();
            case "/api/is_dictionary_opened":
                for (JSONObject dictionary : data("dictionaries")) {
                    if (dictionary.getString("account").equals(r.optString("account"))) {
                        return ok().put("name", dictionary.getString("name"));
                    }
                }
                return failed();
            case "/api/upload_profile_words":
                profileWords.put(r.optString("account"), r.getJSONArray("words"));
                return ok().put("count", r.getJSONArray("words").length());
            case "/api/notifications/all": {
                // The newest "limit" notifications, as an object keyed by id.
                List<JSONObject> all = data("notifications");
                all.sort((a, b) -> b.optInt("id") - a.optInt("id"));
                JSONObject notifications = new JSONObject();
                for (JSONObject notification : all.subList(0, r.has("limit") ? Math.min(r.getInt("limit"), all.size()) : all.size())) {
                    notifications.put(String.valueOf(notification.getInt("id")), notification);
                }
                return ok().put("notifications", notifications);
            }
            default:
                return new JSONObject();
        }
    }
}
