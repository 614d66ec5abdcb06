package jp.renranex.utils;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Japanese readings and kana conversion by school grade, computed on the device.
 * Readings come from the kuromoji morphological analyzer (IPA dictionary). The kanji each grade
 * has learned come from the data file kanji_grades_&lt;table version&gt;.txt beside this class:
 * one line a grade ("1"-"6" elementary, "9" junior high), the grade code, a space, its kanji.
 * Tokens ("extendResult") are {writtenForm, spokenForm, registeredWord}; spokenForm is the
 * hiragana reading shown as ruby, "" for tokens without kanji.
 */
public class RTAKanjiKanaTranslator {

    /** Grade code that converts nothing (ruby or Osaka on without a chosen grade). */
    static final String GRADE_NONE = "9999";

    static Tokenizer _tokenizer = null;
    static final HashMap<String, HashMap<Integer, String>> _gradeTables = new HashMap<>();
    static final ExecutorService _executor = Executors.newSingleThreadExecutor();

    public static class TranslatorDelegate {
        /** Called once on a worker thread with the converted text, its tokens and the given last flag. */
        protected void onBackgroundCompletion(String text, SRLJSONArray extendResults, Boolean last) {
        }
    }

    /**
     * Converts text for a grade on a worker thread: words with kanji the grade has not learned
     * become hiragana, the others keep their kanji and get their reading. "0" converts every kanji,
     * "9999" none. extendResults, when given, are the recognizer's tokens: their readings are used
     * where they still occur in the text. Requests run one after another, in order.
     */
    public static void translateEx(String text, SRLJSONArray extendResults, String tableVersion, String grade, Boolean last, TranslatorDelegate delegate) {
        _executor.execute(() -> {
            String result = text;
            SRLJSONArray tokens = null;
            try {
                Set<Character> learned = learnedKanji(tableVersion, grade);
                StringBuilder sb = new StringBuilder();
                tokens = new SRLJSONArray();
                for (SRLJSONObject token : segment(text, extendResults, null)) {
                    String writtenForm = token.getString("writtenForm");
                    String spokenForm = token.getString("spokenForm");
                    if (learned != null && !spokenForm.equals("") && !isLearned(writtenForm, learned)) {
                        token.put("writtenForm", spokenForm);
                        token.put("spokenForm", "");
                    }
                    sb.append(token.getString("writtenForm"));
                    tokens.put(token);
                }
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                tokens = null;
            }
            delegate.onBackgroundCompletion(result, tokens, last);
        });
    }

    /**
     * The tokens to store: extendResults with registeredWord set, carrying over the registered-word
     * flags of originalExtendResult; the parsed original when extendResults is null or empty.
     */
    public static SRLJSONArray createExtendResults(SRLJSONArray extendResults, String originalExtendResult) {
        SRLJSONArray original = new SRLJSONArray(originalExtendResult == null ? "[]" : originalExtendResult);
        if (extendResults == null || extendResults.length() == 0) {
            return original;
        }
        Set<String> registered = new HashSet<>();
        for (int i = 0; i < original.length(); i++) {
            SRLJSONObject o = original.getJSONObject(i);
            if (o != null && "1".equals(o.getString("registeredWord"))) {
                registered.add(o.getString("writtenForm"));
            }
        }
        SRLJSONArray results = new SRLJSONArray();
        for (int i = 0; i < extendResults.length(); i++) {
            SRLJSONObject o = extendResults.getJSONObject(i);
            boolean isRegistered = "1".equals(o.getString("registeredWord")) || registered.contains(o.getString("writtenForm"));
            o.put("registeredWord", isRegistered ? "1" : "0");
            results.put(o);
        }
        return results;
    }

    /**
     * The ruby of one recognized token: its pronunciation in hiragana when writtenForm has kanji,
     * else "".
     */
    public static String normalize(String writtenForm, String pronunciation) {
        if (pronunciation == null || !hasKanji(writtenForm)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : toHiragana(pronunciation).toCharArray()) {
            if ((c >= '\u3041' && c <= '\u3096') || c == 'ー') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The hiragana reading of the whole text, or "" when a part has no kana reading
     * (Latin letters, digits, unknown words) or the locale is not Japanese.
     */
    public static String convertToReading(String text, String localeIdentifier) {
        if (text == null || localeIdentifier == null || !localeIdentifier.startsWith("ja")) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Token token : tokenizer().tokenize(text)) {
            String surface = token.getSurface();
            if (surface.matches("[\\u3041-\\u3096\\u30a1-\\u30fcー ]*")) {
                sb.append(toHiragana(surface));
            } else if (!surface.trim().equals("") && !isPunctuation(surface)) {
                String reading = token.getReading();
                if (reading == null || !reading.matches("[\\u30a1-\\u30fcー]+")) {
                    return "";
                }
                sb.append(toHiragana(reading));
            }
        }
        return sb.toString();
    }

    /**
     * The tokens of an edited text as an extendResult string: the old tokens still found in the
     * text keep their readings, registered words (shortcutTokens, {writtenForm, spokenForm}) are
     * marked registeredWord "1", the rest is read by the analyzer. Other languages keep the old
     * tokens.
     */
    public static String extendedResults(String text, String originalExtendResult, SRLJSONArray shortcutTokens, String localeIdentifier) {
        if (localeIdentifier == null || !localeIdentifier.startsWith("ja")) {
            return (originalExtendResult == null || originalExtendResult.equals("")) ? "[]" : originalExtendResult;
        }
        SRLJSONArray results = new SRLJSONArray();
        for (SRLJSONObject token : segment(text, new SRLJSONArray(originalExtendResult == null ? "[]" : originalExtendResult), shortcutTokens)) {
            results.put(token);
        }
        return results.toString();
    }

    /**
     * Splits text into tokens: the known tokens found in order, then in each gap the registered
     * words, then the analyzer's words. Every character of text is in exactly one token.
     */
    static List<SRLJSONObject> segment(String text, SRLJSONArray known, SRLJSONArray registeredWords) {
        List<SRLJSONObject> tokens = new ArrayList<>();
        int position = 0;
        for (int i = 0; known != null && i < known.length(); i++) {
            SRLJSONObject o = known.getJSONObject(i);
            String writtenForm = o == null ? null : o.getString("writtenForm");
            int index = (writtenForm == null || writtenForm.equals("")) ? -1 : text.indexOf(writtenForm, position);
            if (index < 0) {
                continue;
            }
            segmentGap(text.substring(position, index), registeredWords, tokens);
            String spokenForm = o.getString("spokenForm");
            spokenForm = (spokenForm == null || spokenForm.equals("")) ? reading(writtenForm) : normalize(writtenForm, spokenForm);
            tokens.add(token(writtenForm, spokenForm, "1".equals(o.getString("registeredWord"))));
            position = index + writtenForm.length();
        }
        segmentGap(text.substring(position), registeredWords, tokens);
        return tokens;
    }

    static void segmentGap(String gap, SRLJSONArray registeredWords, List<SRLJSONObject> tokens) {
        if (gap.equals("")) {
            return;
        }
        for (int i = 0; registeredWords != null && i < registeredWords.length(); i++) {
            SRLJSONObject o = registeredWords.getJSONObject(i);
            String writtenForm = o == null ? null : o.getString("writtenForm");
            int index = (writtenForm == null || writtenForm.equals("")) ? -1 : gap.indexOf(writtenForm);
            if (index >= 0) {
                String spokenForm = o.getString("spokenForm");
                segmentGap(gap.substring(0, index), registeredWords, tokens);
                tokens.add(token(writtenForm, hasKanji(writtenForm) && spokenForm != null ? toHiragana(spokenForm) : "", true));
                segmentGap(gap.substring(index + writtenForm.length()), registeredWords, tokens);
                return;
            }
        }
        for (Token t : tokenizer().tokenize(gap)) {
            tokens.add(token(t.getSurface(), normalize(t.getSurface(), t.getReading()), false));
        }
    }

    static SRLJSONObject token(String writtenForm, String spokenForm, boolean registeredWord) {
        SRLJSONObject o = new SRLJSONObject();
        o.put("writtenForm", writtenForm);
        o.put("spokenForm", spokenForm);
        o.put("registeredWord", registeredWord ? "1" : "0");
        return o;
    }

    /** The analyzer's hiragana reading of a word with kanji, "" when a part of it has none. */
    static String reading(String writtenForm) {
        if (!hasKanji(writtenForm)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Token t : tokenizer().tokenize(writtenForm)) {
            String reading = t.getReading();
            if (reading == null || reading.equals("*")) {
                return "";
            }
            sb.append(toHiragana(reading));
        }
        return sb.toString();
    }

    /** The kanji learned up to grade, or null when nothing is to be converted. */
    static Set<Character> learnedKanji(String tableVersion, String grade) throws Exception {
        int gradeNumber;
        try {
            gradeNumber = Integer.parseInt(grade);
        } catch (Exception e) {
            return null;
        }
        if (grade.equals(GRADE_NONE)) {
            return null;
        }
        Set<Character> learned = new HashSet<>();
        for (java.util.Map.Entry<Integer, String> entry : gradeTable(tableVersion).entrySet()) {
            if (entry.getKey() <= gradeNumber) {
                for (char c : entry.getValue().toCharArray()) {
                    learned.add(c);
                }
            }
        }
        return learned;
    }

    static synchronized HashMap<Integer, String> gradeTable(String tableVersion) throws Exception {
        HashMap<Integer, String> table = _gradeTables.get(tableVersion);
        if (table == null) {
            table = new HashMap<>();
            InputStream is = RTAKanjiKanaTranslator.class.getResourceAsStream("kanji_grades_" + tableVersion + ".txt");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] fields = line.trim().split(" ");
                    if (fields.length == 2) {
                        table.put(Integer.parseInt(fields[0]), fields[1]);
                    }
                }
            }
            _gradeTables.put(tableVersion, table);
        }
        return table;
    }

    static synchronized Tokenizer tokenizer() {
        if (_tokenizer == null) {
            _tokenizer = new Tokenizer();
        }
        return _tokenizer;
    }

    static boolean isLearned(String writtenForm, Set<Character> learned) {
        for (char c : writtenForm.toCharArray()) {
            if (c != '々' && isKanji(c) && !learned.contains(c)) {
                return false;
            }
        }
        return true;
    }

    static boolean hasKanji(String s) {
        for (int i = 0; s != null && i < s.length(); i++) {
            if (isKanji(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean isKanji(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    static boolean isPunctuation(String s) {
        return s.matches("[\\p{P}\\p{S}、。・「」]+");
    }

    static String toHiragana(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append((c >= '\u30a1' && c <= '\u30f6') ? (char)(c - 0x60) : c);
        }
        return sb.toString();
    }
}
