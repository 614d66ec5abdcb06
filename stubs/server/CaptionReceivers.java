import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins for the closed-caption receivers of Zoom (wmcc.zoom.us) and YouTube live
 * (upload.youtube.com), at the URLs a user copies from them, e.g.
 * https://wmcc.zoom.us/closedcaption?id=1 and http://upload.youtube.com/closedcaption?cid=1.
 * Zoom: GET /closedcaption/seq answers the last sequence number of that id (0 at first), and a
 * POST to /closedcaption with seq and lang records "<seq> <lang> <text>" as a line of
 * target/stubs/zoom-captions.txt. YouTube: a POST records "<seq> <body>" to
 * target/stubs/youtube-captions.txt.
 */
class CaptionReceivers {
    /** The last sequence number by caption stream (service + id). */
    static final Map<String, Integer> SEQUENCES = new HashMap<>();

    static void register() {
        StubServer.ROUTES.put("wmcc.zoom.us/closedcaption/seq", r -> String.valueOf(last("zoom" + r.get("id"))));
        StubServer.ROUTES.put("wmcc.zoom.us/closedcaption", r -> receive("zoom" + r.get("id"), r, "zoom-captions.txt", r.get("lang") + " "));
        StubServer.ROUTES.put("upload.youtube.com/closedcaption", r -> receive("youtube" + r.get("cid"), r, "youtube-captions.txt", ""));
    }

    static synchronized int last(String stream) {
        return SEQUENCES.getOrDefault(stream, 0);
    }

    static synchronized Object receive(String stream, StubServer.Request r, String file, String prefix) throws Exception {
        int seq = Integer.parseInt(r.get("seq"));
        if (!r.method.equals("POST")) {
            return 405;
        }
        SEQUENCES.put(stream, Math.max(seq, last(stream)));
        StubServer.save(file, (seq + " " + prefix + r.text().replaceAll("\n$", "") + "\n").getBytes(StandardCharsets.UTF_8), true);
        return "";
    }
}
