/*
 * Checks RTAKanjiKanaTranslator through its three entry points. translateEx answers through a
 * TranslatorDelegate callback, so the first test turns that callback into a future and waits for
 * it. createExtendResults then merges the callback's tokens with the recognizer's tokens, and
 * extendedResults builds tokens for an edited utterance from a list of registered words.
 */
package jp.renranex.utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Kana conversion by grade, readings of new words and tokens of an edited utterance. */
public class KanjiKanaConversionTest {

    @Test
    public void gradeTurnsUnlearnedKanjiIntoKanaAndRubiesTheRest() throws Exception {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        SRLJSONArray recognized = new SRLJSONArray("[{\"writtenForm\":\"学校\",\"spokenForm\":\"がっこう\",\"registeredWord\":\"1\"}]");
        RTAKanjiKanaTranslator.translateEx("学校で勉強します", recognized, "2020", "1", true, new RTAKanjiKanaTranslator.TranslatorDelegate() {
            @Override
            protected void onBackgroundCompletion(String text, SRLJSONArray extendResults, Boolean last) {
                done.complete(new Object[] {text, extendResults, last});
            }
        });
        // The future carries the callback's text, tokens and last flag to the test thread, which
        // waits at most 60 seconds for them.
        Object[] result = done.get(60, TimeUnit.SECONDS);
        // The expected text keeps 学校, which the recognized list marks as registered, and writes 勉強
        // in kana.
        assertEquals("学校でべんきょうします", result[0]);
        assertEquals(true, result[2]);
        SRLJSONArray tokens = RTAKanjiKanaTranslator.createExtendResults((SRLJSONArray)result[1], recognized.toString());
        SRLJSONObject school = tokens.getJSONObject(0);
        assertEquals("がっこう", school.getString("spokenForm"));
        assertEquals("1", school.getString("registeredWord"));
        // Token 0 keeps the recognizer's reading and registered flag, while token 2 is the kana
        // word with an empty spokenForm.
        assertEquals("べんきょう", tokens.getJSONObject(2).getString("writtenForm"));
        assertEquals("", tokens.getJSONObject(2).getString("spokenForm"));
    }

    @Test
    public void readingOfANewWordIsHiraganaOrEmpty() {
        assertEquals("とうきょうたわー", RTAKanjiKanaTranslator.convertToReading("東京タワー", "ja-JP"));
        // A mixed word such as ABC放送 is expected to give no reading at all, not a partial one.
        assertEquals("", RTAKanjiKanaTranslator.convertToReading("ABC放送", "ja-JP"));
    }

    @Test
    public void editedUtteranceMarksRegisteredWordsAndReadsNewOnes() {
        String result = RTAKanjiKanaTranslator.extendedResults("渋谷で会議", "[]",
                new SRLJSONArray("[{\"writtenForm\":\"渋谷\",\"spokenForm\":\"しぶや\"}]"), "ja-JP");
        SRLJSONArray tokens = new SRLJSONArray(result);
        assertEquals("1", tokens.getJSONObject(0).getString("registeredWord"));
        // 渋谷 is in the given list, so token 0 is marked as registered; 会議 is not, so its reading
        // is computed.
        assertEquals("かいぎ", tokens.getJSONObject(2).getString("spokenForm"));
        assertEquals("[]", RTAKanjiKanaTranslator.extendedResults("hello", "", null, "en-US"));
    }
}
