/*
 * Answers the account routes from stubs/data/accounts.json, read anew on each request, instead of
 * from a live account store. Passwords there are compared as plain text after Base64 decoding, and
 * upload keys are kept only in memory for the test run.
 */
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replacement of the account services (admin.captions.example and words.captions.example): the
 * word-register login, shared dictionaries, own-word upload, background images, app notifications
 * and the talk-log upload, against the accounts, dictionaries and notifications of
 * stubs/data/accounts.json. Uploaded logs are stored in target/stubs/uploads/<account>/,
 * uploaded words in target/stubs/words/<account>.json.
 */
class AccountService {
    /** Upload keys handed out by get_upload_key, with the account each belongs to. */
    static final Map<String, String> UPLOAD_KEYS = new HashMap<>();

    static void register() {
        String admin = "admin.captions.example";
        StubServer.ROUTES.put(admin + "/api/word/login_words_register/", r -> wordsAccount(r) != null ? StubServer.ok() : StubServer.refused("wrong account or password"));
        StubServer.ROUTES.put(admin + "/api/image/download_bg/", r -> background(r, true));
        StubServer.ROUTES.put(admin + "/api/image/check_image/", r -> background(r, false));
        StubServer.ROUTES.put(admin + "/api/notifications/all", r -> notifications(r, n -> true));
        StubServer.ROUTES.put(admin + "/api/notifications/search", AccountService::search);
        StubServer.ROUTES.put(admin + "/api/notifications/duedate", r -> {
            Date now = new Date();
            return notifications(r, n -> !date(n.getString("open_date")).after(now) && !date(n.getString("close_date")).before(now));
        });
        StubServer.ROUTES.put(admin + "/api/notifications/new", r -> notifications(r, n -> n.getInt("id") > Integer.parseInt(r.get("notification_id"))));
        StubServer.ROUTES.put(admin + "/api/log/get_upload_key", AccountService::uploadKey);
        StubServer.ROUTES.put(admin + "/account/talk/log/upload", AccountService::upload);
        String words = "words.captions.example";
        StubServer.ROUTES.put(words + "/api/is_dictionary_opened", r -> {
            JSONObject dictionary = entry("dictionaries", r.get("account"));
            return dictionary != null ? StubServer.ok("name", dictionary.getString("name")) : StubServer.refused("no dictionary is open for this account");
        });
        StubServer.ROUTES.put(words + "/api/upload_profile_words", r -> {
            StubServer.save("words/" + r.get("account") + ".json", r.json.getJSONArray("words").toString().getBytes(StandardCharsets.UTF_8), false);
            return StubServer.ok();
        });
    }

    static JSONObject accounts() throws Exception {
        // A fresh parse per call, so callers such as BusinessLogin may strip fields without
        // changing later answers.
        return new JSONObject(StubServer.data("accounts.json"));
    }

    /** The entry of list (business, words or dictionaries) of the account, or null. */
    static JSONObject entry(String list, String account) throws Exception {
        JSONArray entries = accounts().getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("account").equals(account)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** The entry of list (words or business) whose account and password match; the password comes Base64-encoded. */
    static JSONObject find(String list, String account, String base64Password) throws Exception {
        JSONObject entry = entry(list, account);
        // MIME decoding skips line breaks, so "cGFzcw==" gives "pass"; a missing password never
        // matches.
        String password = base64Password == null ? null : new String(Base64.getMimeDecoder().decode(base64Password), StandardCharsets.UTF_8);
        return entry != null && entry.getString("password").equals(password) ? entry : null;
    }

    static JSONObject wordsAccount(StubServer.Request r) throws Exception {
        return find("words", r.get("account"), r.get("password"));
    }

    /** The business account's background image (Base64 PNG of its entry), dated by its "bgi". */
    static Object background(StubServer.Request r, boolean image) throws Exception {
        JSONObject entry = entry("business", r.get("account"));
        if (entry == null || !entry.has("image")) {
            return StubServer.refused("no background image");
        }
        return image ? StubServer.ok("image", entry.getString("image"), "bgi", entry.getString("bgi")) : StubServer.ok("bgi", entry.getString("bgi"));
    }

    interface Filter {
        boolean accepts(JSONObject notification) throws Exception;
    }

    /** The accepted notifications, newest (highest id) first, at most "limit", as an object keyed by id. */
    static Object notifications(StubServer.Request r, Filter filter) throws Exception {
        JSONArray all = accounts().getJSONArray("notifications");
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (filter.accepts(all.getJSONObject(i))) {
                chosen.add(all.getJSONObject(i));
            }
        }
        chosen.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        int limit = r.get("limit") == null ? chosen.size() : Math.min(chosen.size(), Integer.parseInt(r.get("limit")));
        JSONObject notifications = new JSONObject();
        for (JSONObject notification : chosen.subList(0, limit)) {
            notifications.put(notification.getString("id"), notification);
        }
        return StubServer.ok("notifications", notifications);
    }

    /** Those of "qualify" shown within open_date..close_date (each bound optional). */
    static Object search(StubServer.Request r) throws Exception {
        Date from = r.get("open_date") == null ? null : date(r.get("open_date"));
        Date to = r.get("close_date") == null ? null : date(r.get("close_date"));
        return notifications(r, n -> (r.get("qualify") == null || r.get("qualify").equals(n.getString("qualify")))
                && (from == null || !date(n.getString("open_date")).before(from))
                && (to == null || !date(n.getString("close_date")).after(to)));
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, or a Java Date's own text (what the app's JSON carries for a Date). */
    static Date date(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(text.matches("\\d{4}-.*") ? "yyyy-MM-dd HH:mm:ss" : "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    static Object uploadKey(StubServer.Request r) throws Exception {
        if (find("business", r.get("account"), r.get("password")) == null) {
            return StubServer.refused("wrong account or password");
        }
        String key = StubServer.randomHex(8);
        synchronized (UPLOAD_KEYS) {
            UPLOAD_KEYS.put(key, r.get("account"));
        }
        return StubServer.ok("key", key);
    }

    /** The multipart log upload: stored when the key was given to that account, else 403. */
    static Object upload(StubServer.Request r) throws Exception {
        String boundary = "--" + r.contentType.replaceFirst(".*boundary=", "");
        // ISO-8859-1 maps each byte to one char and back, so binary log content survives the split
        // and the getBytes below unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String name = head.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            fields.put(name, part.substring(split + 4, part.length() - 2));
            if (head.contains("filename=\"")) {
                fileName = head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
                fields.put("filename", fileName);
            }
        }
        String account = fields.get("account");
        synchronized (UPLOAD_KEYS) {
            // Keys are never removed, so one key serves any number of uploads by its account.
            if (account == null || fileName == null || find("business", account, fields.get("password")) == null || !account.equals(UPLOAD_KEYS.get(fields.get("key")))) {
                return 403;
            }
        }
        // Only the last path element of the file name is kept, and an upload with the same name
        // overwrites the earlier one.
        StubServer.save("uploads/" + account + "/" + new java.io.File(fileName).getName(), fields.get("log_file_upload").getBytes(StandardCharsets.ISO_8859_1), false);
        return StubServer.ok("type", fields.get("type"));
    }
}
