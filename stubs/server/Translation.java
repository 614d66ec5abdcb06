import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the translation services SRLTranslator calls; no translation engine is rebuilt.
 * A "translation" is the text sent, tagged with the target language: "[en] text" from Google
 * (translation.googleapis.com) and the cache API (app.speech-service.example, which answers a
 * talk's group again from its cache), "[en glossary] text" from the glossary translator
 * (translation.speech-service.example) and "[en kodensha] text" from Kodensha (www14.j-server.com).
 * Language detection tells the language by the script of the text: kana ja, hangul ko, other
 * CJK ideographs zh, Cyrillic ru, Latin letters en, else "und".
 */
class Translation {
    /** Cached translations by talk, group and target language. */
    static final Map<String, String> CACHE = new HashMap<>();

    static void register() {
        StubServer.ROUTES.put("translation.googleapis.com/language/translate/v2/detect", r ->
                StubServer.object("data", StubServer.object("detections", new JSONArray().put(new JSONArray().put(
                        StubServer.object("language", detect(r.get("q")), "isReliable", false, "confidence", 1))))));
        StubServer.ROUTES.put("translation.googleapis.com/language/translate/v2", r -> answer("translations", tag(r.get("target"), "", r.get("q"))));
        StubServer.ROUTES.put("translation.speech-service.example/translate", r -> answer("glossaryTranslations", tag(r.get("target"), " glossary", r.get("q"))));
        StubServer.ROUTES.put("app.speech-service.example/pull/translate/", r -> {
            synchronized (CACHE) {
                String text = CACHE.computeIfAbsent(r.get("t") + "/" + r.get("s") + "/" + r.get("tgt"), k -> tag(r.get("tgt"), "", r.get("txt")));
                return answer("translations", text);
            }
        });
        StubServer.ROUTES.put("www14.j-server.com/rest/txttrans", r -> r.get("key") == null || r.get("key").isEmpty()
                ? StubServer.object("error", "no license key")
                : StubServer.object("dst", StubServer.object("data", tag(r.get("tlang"), " kodensha", r.get("src")))));
    }

    static String tag(String target, String provider, String text) {
        return "[" + target + provider + "] " + text;
    }

    /** Google's answer shape; the text is HTML-escaped as Google sends it. */
    static JSONObject answer(String listName, String text) throws Exception {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
        return StubServer.object("data", StubServer.object(listName, new JSONArray().put(StubServer.object("translatedText", escaped))));
    }

    static String detect(String text) {
        if (text.matches("(?s).*[\\p{IsHiragana}\\p{IsKatakana}].*")) {
            return "ja";
        }
        if (text.matches("(?s).*\\p{IsHangul}.*")) {
            return "ko";
        }
        if (text.matches("(?s).*\\p{IsHan}.*")) {
            return "zh";
        }
        if (text.matches("(?s).*\\p{IsCyrillic}.*")) {
            return "ru";
        }
        return text.matches("(?s).*\\p{IsLatin}.*") ? "en" : "und";
    }
}
