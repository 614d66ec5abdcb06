import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replacement of the talk service (app.captions.example) and its device registry for new-utterance
 * notifications (apns.captions.example), with the endpoints UDTServiceClient calls. State is kept
 * in memory for the run: users, talks with their members, message log and option log, web
 * publishing, invitations, profile pictures and devices. Every JSON answer carries "status"
 * (1 = done, 0 = refused, 4 = the talk has ended) and "timestamp" (server time in seconds).
 */
class TalkService {
    static class User {
        String id;
        String name;
        byte[] picture;
        double pictureUpdated;
        final List<JSONObject> invitations = new ArrayList<>();
    }

    static class Talk {
        String id;
        String key;
        String owner;
        String title;
        String sharingInfo;
        boolean closed;
        String webUrl;
        String webPasscode;
        final Map<String, Integer> members = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        final List<JSONObject> options = new ArrayList<>();
        final Set<String> uuids = new HashSet<>();
    }

    static final Map<String, User> USERS = new HashMap<>();
    static final Map<String, Talk> TALKS = new HashMap<>();
    /** Profile pictures by user id (any id the app sends, as UtteranceAdapter asks by speaker id). */
    static final Map<String, User> PICTURES = new HashMap<>();
    /** Registered devices by device token. */
    static final Map<String, JSONObject> DEVICES = new HashMap<>();
    static int _lastUserId = 100000;
    static int _lastTalkId = 500000;

    static void register() {
        String host = "app.captions.example";
        route(host, "/push/initialize/", TalkService::initialize);
        route(host, "/push/openTalk/", TalkService::openTalk);
        route(host, "/push/signTalk/", TalkService::signTalk);
        route(host, "/pull/talkMember/", TalkService::talkMember);
        route(host, "/push/awayTalk/", TalkService::awayTalk);
        route(host, "/push/closeTalk/", TalkService::closeTalk);
        route(host, "/pull/talkMessage/", TalkService::talkMessage);
        route(host, "/pull/talkCurrent/", TalkService::talkCurrent);
        route(host, "/push/wedgeMessage/", r -> addMessage(r, "wedge"));
        route(host, "/push/editMessage/", r -> addMessage(r, "edit"));
        route(host, "/push/deleteMessage/", r -> addMessage(r, "delete"));
        route(host, "/push/talkOption/", TalkService::talkOption);
        route(host, "/push/entryStatus/", TalkService::entryStatus);
        route(host, "/push/lockMessage/", r -> lock(r, true));
        route(host, "/push/unlockMessage/", r -> lock(r, false));
        route(host, "/push/invite/", TalkService::invite);
        route(host, "/pull/invite/", TalkService::pullInvite);
        route(host, "/translation/osaka", r -> StubServer.ok("result", osaka(r.get("m"))));
        route(host, "/web/push/openWebTalk", TalkService::openWebTalk);
        route(host, "/web/push/closeWebTalk", TalkService::closeWebTalk);
        route(host, "/push/uploadPict/", TalkService::uploadPicture);
        route(host, "/pull/checkPict/", TalkService::checkPictures);
        route(host, "/pull/downloadPict/", TalkService::downloadPicture);
        route(host, "/push/deletePict/", r -> {
            PICTURES.remove(r.get("u"));
            return StubServer.ok();
        });
        host = "apns.captions.example";
        route(host, "/api/registerDevice", TalkService::registerDevice);
        route(host, "/api/unregisterDevice", r -> {
            DEVICES.values().removeIf(d -> d.optString("userId").equals(r.get("userId")) && d.optString("talkId").equals(r.get("talkId")));
            return StubServer.ok();
        });
        route(host, "/api/updateDeviceStatus", TalkService::updateDeviceStatus);
        route(host, "/api/pushNewUtteranceNotification", TalkService::notifyDevices);
    }

    /** Every route of the service answers under one lock, so the logs keep one order. */
    static void route(String host, String path, StubServer.Route route) {
        StubServer.ROUTES.put(host + path, request -> {
            synchronized (TalkService.class) {
                return route.answer(request);
            }
        });
    }

    /** u "0" (or unknown) makes a new user; a known u keeps its id and takes the new name. */
    static Object initialize(StubServer.Request r) throws Exception {
        User user = USERS.get(r.get("u"));
        if (user == null) {
            user = new User();
            user.id = String.valueOf(++_lastUserId);
            USERS.put(user.id, user);
        }
        user.name = r.get("n");
        return StubServer.ok("users", StubServer.object("id", user.id, "name", user.name));
    }

    /** The user of the id; an id this run has not seen (one the app kept from before) is taken as it is. */
    static User user(String id) {
        return USERS.computeIfAbsent(id, k -> {
            User user = new User();
            user.id = id;
            return user;
        });
    }

    static Object openTalk(StubServer.Request r) throws Exception {
        if (r.get("u") == null) {
            return StubServer.refused("no user");
        }
        User user = user(r.get("u"));
        Talk talk = new Talk();
        talk.id = String.valueOf(++_lastTalkId);
        talk.key = StubServer.randomHex(8);
        talk.owner = user.id;
        talk.title = r.get("n");
        talk.sharingInfo = r.get("mt");
        talk.members.put(user.id, 1);
        TALKS.put(talk.id, talk);
        // The sharing info ("mt": the owner's business or plan info) comes back as "b2b", which the
        // app keeps in the talk info its QR code carries.
        JSONObject answer = StubServer.ok("talkId", talk.id, "entryKey", talk.key);
        return talk.sharingInfo == null ? answer : answer.put("b2b", talk.sharingInfo);
    }

    /** The talk of "t" when "k" (or the key part of "lgid") is its entry key, else null. */
    static Talk talk(StubServer.Request r) {
        Talk talk = TALKS.get(r.get("t"));
        String key = r.get("k") != null ? r.get("k") : r.get("lgid") != null ? r.get("lgid").replaceFirst("_[^_]*$", "") : null;
        return talk != null && talk.key.equals(key) ? talk : null;
    }

    static Object signTalk(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        if (talk == null || r.get("u") == null) {
            return StubServer.refused("unknown talk");
        }
        if (talk.closed) {
            return StubServer.object("status", 4, "timestamp", StubServer.now());
        }
        talk.members.put(user(r.get("u")).id, 1);
        return StubServer.ok("talkId", talk.id, "title", talk.title, "b2b", talk.sharingInfo);
    }

    static Object talkMember(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        if (talk == null) {
            return StubServer.refused("unknown talk");
        }
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Integer> member : talk.members.entrySet()) {
            members.put(StubServer.object("u", member.getKey(), "n", USERS.get(member.getKey()).name, "s", member.getValue()));
        }
        return StubServer.ok("members", members, "owner", talk.owner);
    }

    static Object awayTalk(StubServer.Request r) throws Exception {
        Talk talk = TALKS.get(r.get("t"));
        if (talk == null || talk.members.remove(r.get("u")) == null) {
            return StubServer.refused("not a member");
        }
        return StubServer.ok();
    }

    /** Only the owner closes a talk; pulls then answer status 4. */
    static Object closeTalk(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        if (talk == null || !talk.owner.equals(r.get("u"))) {
            return StubServer.refused("not the owner");
        }
        talk.closed = true;
        talk.webUrl = null;
        return StubServer.ok();
    }

    /** status 1 with "number" (last message number) and "current" (last option number). */
    static JSONObject counters(Talk talk) throws Exception {
        if (talk.closed) {
            return StubServer.object("status", 4, "timestamp", StubServer.now());
        }
        return StubServer.ok("number", talk.messages.size(), "current", talk.options.size());
    }

    static Object talkCurrent(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        return talk == null ? StubServer.refused("unknown talk") : counters(talk);
    }

    /**
     * The messages numbered above "l" and the options numbered above "c" that other members sent
     * (the asker's own are not sent back), each list wrapped in an outer array.
     */
    static Object talkMessage(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        if (talk == null) {
            return StubServer.refused("unknown talk");
        }
        JSONObject answer = counters(talk);
        if (!talk.closed) {
            answer.put("messages", new JSONArray().put(after(talk.messages, r.get("l"), r.get("u"))));
            answer.put("options", new JSONArray().put(after(talk.options, r.get("c"), r.get("u"))));
        }
        return answer;
    }

    static JSONArray after(List<JSONObject> log, String number, String asker) {
        JSONArray entries = new JSONArray();
        for (int i = number == null ? 0 : Math.max(0, Integer.parseInt(number)); i < log.size(); i++) {
            if (!log.get(i).optString("u").equals(asker)) {
                entries.put(log.get(i));
            }
        }
        return entries;
    }

    /**
     * Adds a wedge, edit or delete to the message log. A uuid already seen (an edit sent again)
     * adds nothing and answers the counters as they are.
     */
    static Object addMessage(StubServer.Request r, String type) throws Exception {
        Talk talk = talk(r);
        if (talk == null || !talk.members.containsKey(r.get("u"))) {
            return StubServer.refused("not a member of the talk");
        }
        if (talk.closed || !talk.uuids.add(r.get("uuid"))) {
            return counters(talk);
        }
        JSONObject message = StubServer.object("number", talk.messages.size() + 1, "type", type, "u", r.get("u"),
                "meta", r.get("mt"), "uuid", r.get("uuid"), "timestamp", StubServer.now());
        if (r.get("m") != null) {
            message.put("message", r.get("m"));
        }
        if ("2".equals(r.get("bc"))) {
            message.put("encodedImage", r.get("ib"));
        }
        talk.messages.add(message);
        return counters(talk);
    }

    static Object talkOption(StubServer.Request r) throws Exception {
        Talk talk = TALKS.get(r.get("t"));
        if (talk == null || !talk.members.containsKey(r.get("u"))) {
            return StubServer.refused("not a member of the talk");
        }
        talk.options.add(StubServer.object("number", talk.options.size() + 1, "u", r.get("u"), "target", r.get("target"),
                "type", r.get("type"), "s", r.get("s"), "meta", r.get("mt"), "timestamp", StubServer.now()));
        return counters(talk);
    }

    static Object entryStatus(StubServer.Request r) throws Exception {
        Talk talk = TALKS.get(r.get("t"));
        if (talk == null || !talk.members.containsKey(r.get("u"))) {
            return StubServer.refused("not a member of the talk");
        }
        talk.members.put(r.get("u"), Integer.parseInt(r.get("s")));
        return StubServer.ok();
    }

    /** A lock or unlock reaches the other members as an option whose meta is its token. */
    static Object lock(StubServer.Request r, boolean lock) throws Exception {
        Talk talk = talk(r);
        if (talk == null || !talk.members.containsKey(r.get("u"))) {
            return StubServer.refused("not a member of the talk");
        }
        talk.options.add(StubServer.object("number", talk.options.size() + 1, "u", r.get("u"), "type", lock ? "lock" : "unlock",
                "meta", r.get("token"), "timestamp", StubServer.now()));
        return counters(talk);
    }

    /** "i" is the invitee's user id; the invitation waits in the invitee's list for pull/invite. */
    static Object invite(StubServer.Request r) throws Exception {
        User to = USERS.get(r.get("i"));
        if (r.get("u") == null || to == null) {
            return StubServer.refused("unknown user");
        }
        User from = user(r.get("u"));
        to.invitations.add(StubServer.object("u", from.id, "n", from.name, "mt", r.get("mt"), "timestamp", StubServer.now()));
        return StubServer.ok();
    }

    static Object pullInvite(StubServer.Request r) throws Exception {
        User user = USERS.get(r.get("u"));
        return user == null ? StubServer.refused("unknown user") : StubServer.ok("invitations", new JSONArray(user.invitations));
    }

    /** Rules of the Osaka dialect, applied in this order. */
    static final String[][] OSAKA = {
            {"ありがとうございます", "おおきに"}, {"ありがとう", "おおきに"}, {"本当に", "ほんまに"}, {"本当", "ほんま"},
            {"とても", "めっちゃ"}, {"駄目", "あかん"}, {"だめ", "あかん"}, {"いけない", "あかん"}, {"しない", "せえへん"},
            {"じゃない", "やない"}, {"ではない", "やない"}, {"だから", "やから"}, {"だよ", "やで"}, {"だね", "やな"},
            {"いくら", "なんぼ"}, {"いる", "おる"}, {"です", "だす"}};

    static String osaka(String text) {
        for (String[] rule : OSAKA) {
            text = text.replace(rule[0], rule[1]);
        }
        return text;
    }

    /** A passcode is empty or at least 8 characters; each publishing makes a new live URL (relative to live.captions.example). */
    static Object openWebTalk(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        String passcode = r.get("p") == null ? "" : r.get("p");
        if (talk == null || talk.closed || !talk.members.containsKey(r.get("u"))) {
            return StubServer.refused("not a member of the talk");
        }
        if (!passcode.isEmpty() && passcode.length() < 8) {
            return StubServer.refused("the passcode needs 8 characters");
        }
        talk.webPasscode = passcode;
        talk.webUrl = "talk/" + StubServer.randomHex(8);
        return StubServer.ok("url", talk.webUrl);
    }

    static Object closeWebTalk(StubServer.Request r) throws Exception {
        Talk talk = talk(r);
        if (talk == null || talk.webUrl == null) {
            return StubServer.refused("not published");
        }
        talk.webUrl = null;
        return StubServer.ok();
    }

    /** "ic" is the Base64 JPEG; an empty one removes the picture. */
    static Object uploadPicture(StubServer.Request r) throws Exception {
        String picture = r.get("ic");
        if (picture == null || picture.isEmpty()) {
            PICTURES.remove(r.get("u"));
        } else {
            User owner = new User();
            owner.picture = Base64.getMimeDecoder().decode(picture);
            owner.pictureUpdated = StubServer.now();
            PICTURES.put(r.get("u"), owner);
        }
        return StubServer.ok();
    }

    /** "updated" lists the asked users that have a picture, with the time it was set. */
    static Object checkPictures(StubServer.Request r) throws Exception {
        JSONArray updated = new JSONArray();
        JSONArray ids = r.array("u");
        for (int i = 0; i < ids.length(); i++) {
            User owner = PICTURES.get(ids.getString(i));
            if (owner != null) {
                updated.put(StubServer.object("u", ids.getString(i), "timestamp", owner.pictureUpdated));
            }
        }
        return StubServer.ok("updated", updated);
    }

    static Object downloadPicture(StubServer.Request r) throws Exception {
        User owner = PICTURES.get(r.get("u"));
        if (owner == null) {
            return StubServer.ok("icon", "");
        }
        return StubServer.ok("icon", Base64.getEncoder().encodeToString(owner.picture), "updated", owner.pictureUpdated);
    }

    static Object registerDevice(StubServer.Request r) throws Exception {
        if (r.get("deviceToken") == null || r.get("key") == null) {
            return StubServer.refused("no device token or key");
        }
        DEVICES.put(r.get("deviceToken"), StubServer.object("userId", r.get("userId"), "talkId", r.get("talkId"),
                "type", r.get("type"), "languageCode", r.get("languageCode"), "unread", 0));
        saveDevices();
        return StubServer.ok();
    }

    /** The user has seen the talk: the unread count of the user's devices for it goes back to 0. */
    static Object updateDeviceStatus(StubServer.Request r) throws Exception {
        for (JSONObject device : DEVICES.values()) {
            if (device.optString("userId").equals(r.get("userId")) && device.optString("talkId").equals(r.get("talkId"))) {
                device.put("unread", 0);
            }
        }
        saveDevices();
        return StubServer.ok();
    }

    /** Notifies every device registered for the talk except the sender's; "sent" says how many. */
    static Object notifyDevices(StubServer.Request r) throws Exception {
        int sent = 0;
        for (JSONObject device : DEVICES.values()) {
            if (device.optString("talkId").equals(r.get("talkId")) && !device.optString("userId").equals(r.get("userId"))) {
                device.put("unread", device.getInt("unread") + 1);
                sent++;
            }
        }
        saveDevices();
        return StubServer.ok("sent", sent);
    }

    /** Records the devices with their unread counts in target/stubs/devices.json. */
    static void saveDevices() throws Exception {
        StubServer.save("devices.json", new JSONObject(DEVICES).toString().getBytes(StandardCharsets.UTF_8), false);
    }
}
