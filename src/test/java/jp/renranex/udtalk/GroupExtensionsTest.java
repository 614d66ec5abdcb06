/*
 * Feeds finished Japanese utterance groups into a talk screen and checks what each extension does
 * with them. The extensions covered are grade-based kana, speech, watched words, translation with
 * its NG word filter, dialect and caption sending to Zoom and YouTube. Settings are written
 * through UDTPreferences with set() before a group arrives. receive() then delivers the group and
 * drains the main looper so the screen's handling runs. Some results come from worker threads, so
 * tests poll for them with TalkScreenTest.waitFor. Static state such as
 * ResultNormalizer.gNgWordHashMap and YouTubeClosedCaptionSender.endDateTime is set and reset
 * within tests.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.renranex.db.RoomTalkDatabaseHelper;
import jp.renranex.db.UtteranceContainerObject;
import jp.renranex.utils.RTASpeechGenerator;
import jp.renranex.utils.ResultNormalizer;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTextView;

/** The extensions run on each finished utterance group of the talk screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupExtensionsTest {

    /** A finished Japanese group said by the peer, as it arrives from the talk. */
    static void receive(UtteranceActivity talk, String peer, String group, String text) {
        // Builds a finalized command for part 0 of the group, with a time in seconds and an end
        // time 2 seconds later. After delivery the main looper is drained so that posted work is
        // handled.
        SRLJSONObject command = new SRLJSONObject();
        command.put("phase", "finalized");
        command.put("uniqueIdentifier", peer);
        command.put("utteranceIdentifier", group + ":0");
        command.put("text", text);
        command.put("language", "ja");
        command.put("localeIdentifier", "ja-JP");
        command.put("endOfUtterance", true);
        command.put("timestamp", System.currentTimeMillis() / 1000d);
        command.put("endTime", System.currentTimeMillis() / 1000d + 2);
        talk.onReceiveCommand(command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the typed put by the runtime type of the value. Any value that is neither Boolean nor
     * Integer must be a String, or the cast throws.
     */
    static void set(Context context, String key, Object value) {
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void gradePickedOnTheTalkScreenTurnsUnlearnedKanjiIntoKanaWithReadings() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        shadowOf(talk).clickMenuItem(R.id.action_grade_settings);
        // Picking row 2 in the grade list and finishing the screen gives the talk its new grade.
        // This must happen before the group arrives.
        TalkScreenTest.finishNext(talk, SelectGradeActivity.class, grade -> {
            ((ListView) grade.findViewById(R.id.gradeListView)).performItemClick(null, 2, 2);
            grade.finish();
        });
        receive(talk, "peer", "g1", "学校で勉強します");
        // Here 勉強 is turned into kana while 学校 stays as kanji. The reading of 学校 is kept in
        // extendResult as its spoken form.
        TalkScreenTest.waitFor(() -> TalkScreenTest.row(talk, 0).text.equals("学校でべんきょうします"));
        assertTrue(TalkScreenTest.row(talk, 0).extendResult.contains("\"spokenForm\":\"がっこう\""));
    }

    @Test
    public void speechIsQueuedWithTheRateAndPitchOnlyForTheModesSpeakers() {
        // The engine must report Japanese as available, and init must answer SUCCESS, before the
        // talk can queue any speech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The engine answers that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "usersLocaleIdentifier", "ja-JP");
        set(talk, "speech_mode", 1);
        set(talk, "speech_rate", 150);
        set(talk, "speech_pitch", 80);
        // Unmutes speech after the settings are stored, so that these settings apply to the groups
        // below.
        talk.findViewById(R.id.speechMuteImageButton).performClick();

        receive(talk, "peer", "g1", "こんにちは");
        TalkScreenTest.typeUtterance(talk, "おはよう");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TalkScreenTest.waitFor(() -> "おはよう".equals(shadowOf(tts).getLastSpokenText()));
        // Only the typed own utterance is spoken. The peer's group is not spoken under this mode.
        assertEquals(List.of("おはよう"), shadowOf(tts).getSpokenTextList());
        // The rate and pitch set above reach the engine as its params, read here by reflection.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void speechGoesOnAfterTheEngineFailsAnUtterance() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        Robolectric.buildActivity(MainActivity.class).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        RTASpeechGenerator speech = RTASpeechGenerator.getSharedInstance();
        // The generator is shared across tests, so its queue is reset before use.
        speech.reset();
        speech.generate("こんにちは", "g1", "ja-JP", 100, 100);
        // An error for g1 must not stop the queue. g2 is still spoken after it.
        shadowOf(tts).getUtteranceProgressListener().onError("g1");
        speech.generate("おはよう", "g2", "ja-JP", 100, 100);
        assertEquals(List.of("こんにちは", "おはよう"), shadowOf(tts).getSpokenTextList());
        // The engine finishes, so the shared queue is left empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchedWordVibratesAndShowsTheNotice() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "vibrate_when_detect_words", true);
        set(talk, "target_words", "会議 予算");
        // The target words are separated by spaces. Of the two, only 予算 appears in the group, and
        // the notice names that word.
        receive(talk, "peer", "g1", "明日の予算です");
        assertEquals(400, shadowOf((Vibrator) talk.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(String.format(talk.getString(R.string.message_detect_word), "予算"), ShadowToast.getTextOfLatestToast());
    }

    static UtteranceContainerObject container(UtteranceActivity talk) {
        // Returns the first stored group. It is only meaningful while the talk holds a single
        // group.
        return talk.getUtteranceContainerHashMap().values().iterator().next();
    }

    /** The lines a caption receiver of the stub server has recorded. */
    static String received(String file) {
        try {
            File f = new File("target/stubs/" + file);
            // Gives an empty string when nothing has been recorded yet. Any read error fails the
            // test through the AssertionError.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownJapaneseGroupGetsItsTranslationStoredAndShownAndTranslatedBack() throws Exception {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "usersLocaleIdentifier", "ja-JP");
        set(talk, "translateLocaleIdentifier", "en-US");
        talk.findViewById(R.id.translateMuteImageButton).performClick();
        TalkScreenTest.typeUtterance(talk, "今日は晴れ");
        // Waits for the reverse translation, which comes last: the group is translated to English
        // and then translated back.
        TalkScreenTest.waitFor(() -> container(talk).reverseTranslation != null);
        assertEquals("[en] 今日は晴れ", container(talk).translate);
        assertEquals("[ja] [en] 今日は晴れ", container(talk).reverseTranslation);
        // The translation is also saved to the database and shown in the row's translate view.
        UtteranceContainerObject stored = new RoomTalkDatabaseHelper(talk).getDao(UtteranceContainerObject.class).queryForAll().get(0);
        assertEquals("[en] 今日は晴れ", stored.translate);
        SRLTextView shown = TalkScreenTest.rowView(talk, 0).findViewById(R.id.translateTextView);
        assertEquals("[en] 今日は晴れ", shown.getText());
    }

    @Test
    public void kodenshaTranslatesAGroupOfPeriodsOnly() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "businnes_login_info", "{\"account\":\"acme\",\"TranslateOption\":true,\"LimitedTranslation\":true,"
                + "\"TranslateOption.Provider.Kodensha.License\":\"k1\"}");
        set(talk, "translateLocaleIdentifier", "en-US");
        set(talk, "translate_mute", false);
        receive(talk, "peer", "g1", "...");
        TalkScreenTest.waitFor(() -> container(talk).translate != null);
        // The group of three periods comes back from this provider's translation as shown.
        assertEquals("[en kodensha] 。 ", container(talk).translate);
    }

    @Test
    public void ngWordsOfATranslationAreReplacedWhenTheFilterIsOn() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "translateLocaleIdentifier", "en-US");
        set(talk, "translate_mute", false);
        set(talk, "PeldaToProperties_replacedTranslation", "1");
        // The map is static, so it is set here and set back to null below to keep other tests
        // unaffected.
        ResultNormalizer.gNgWordHashMap = new HashMap<>();
        ResultNormalizer.gNgWordHashMap.put("[en]", "(en)");
        receive(talk, "peer", "g1", "ばか");
        TalkScreenTest.waitFor(() -> container(talk).translate != null);
        assertEquals("(en) ばか", container(talk).translate);

        // Turned off in the app settings, the filter leaves the next translation as it is.
        set(talk, "ng_words_enabled", false);
        // onResume is called by reflection so the screen reads the changed ng_words_enabled
        // setting before g2 arrives.
        ReflectionHelpers.callInstanceMethod(talk, "onResume");
        receive(talk, "peer", "g2", "ばか");
        TalkScreenTest.waitFor(() -> talk.getUtteranceContainerHashMap().get("g2").translate != null);
        ResultNormalizer.gNgWordHashMap = null;
        assertEquals("[en] ばか", talk.getUtteranceContainerHashMap().get("g2").translate);
    }

    @Test
    public void osakaDialectIsApplied() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "show_osaka", true);
        receive(talk, "peer", "g1", "本当にありがとう");
        TalkScreenTest.waitFor(() -> TalkScreenTest.row(talk, 0).text.equals("ほんまにおおきに"));
    }

    @Test
    public void captionReachesZoomAndYouTubeWithItsSequenceNumberOnce() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "enable_sending_closed_caption", true);
        set(talk, "cc_service_zoom", "https://wmcc.zoom.us/closedcaption?id=H8" + System.nanoTime());
        set(talk, "cc_service_youtube", "https://upload.youtube.com/closedcaption?cid=H8");
        set(talk, "cc_service_youtube_seq", 41);
        String text = "字幕" + System.nanoTime();
        receive(talk, "peer", "cc8", text);
        TalkScreenTest.waitFor(() -> received("zoom-captions.txt").contains("1 ja " + text + "\n")
                && received("youtube-captions.txt").contains(text));
        // The YouTube line carries the stored sequence 41, a time and the region before the text.
        // The stored sequence then moves on to 42.
        assertTrue(received("youtube-captions.txt").matches("(?s).*41 \\S+ region:reg1#cue1\n" + text + "\n.*"));
        assertEquals(42, new UDTPreferences(talk).getInt("cc_service_youtube_seq", 0));

        // The same group is delivered again. After 1.5 seconds, each file must still hold the text
        // once: split gives 2 parts for one match, and would give 3 for two.
        receive(talk, "peer", "cc8", text);
        long settled = System.currentTimeMillis() + 1500;
        TalkScreenTest.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(2, received("zoom-captions.txt").split(text, -1).length);
        assertEquals(2, received("youtube-captions.txt").split(text, -1).length);
    }

    @Test
    public void youTubeCaptionAfterAPauseCarriesItsOwnTime() throws Exception {
        // Parsing in UTC makes the two send times exactly one minute apart, whatever the time zone
        // of the machine.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String url = "https://upload.youtube.com/closedcaption?cid=P" + System.nanoTime();
        String text = "pause" + System.nanoTime();
        // Clears the end time kept from earlier sends, so the first caption does not continue from
        // an older one.
        YouTubeClosedCaptionSender.endDateTime = null;
        YouTubeClosedCaptionSender.sendCaption(url, text + "a", 1, utc.parse("2024-05-01T10:00:00.000"), 2000);
        YouTubeClosedCaptionSender.sendCaption(url, text + "b", 2, utc.parse("2024-05-01T10:01:00.000"), 2000);
        TalkScreenTest.waitFor(() -> received("youtube-captions.txt").contains(text + "b"));
        // The second caption, sent a minute after the first ended, carries its own time rather
        // than one following the first caption's end.
        assertTrue(received("youtube-captions.txt").contains("2 2024-05-01T10:01:00.000 region:reg1#cue1\n" + text + "b\n"));
    }
}
