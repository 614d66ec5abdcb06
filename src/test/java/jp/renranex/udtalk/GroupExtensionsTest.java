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

import java.util.List;
import java.util.Locale;

import jp.renranex.utils.SRLJSONObject;

/** The extensions run on each finished utterance group of the talk screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupExtensionsTest {

    /** A finished Japanese group said by the peer, as it arrives from the talk. */
    static void receive(UtteranceActivity talk, String peer, String group, String text) {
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
        TalkScreenTest.finishNext(talk, SelectGradeActivity.class, grade -> {
            ((ListView) grade.findViewById(R.id.gradeListView)).performItemClick(null, 2, 2);
            grade.finish();
        });
        receive(talk, "peer", "g1", "学校で勉強します");
        TalkScreenTest.waitFor(() -> TalkScreenTest.row(talk, 0).text.equals("学校でべんきょうします"));
        assertTrue(TalkScreenTest.row(talk, 0).extendResult.contains("\"spokenForm\":\"がっこう\""));
    }

    @Test
    public void speechIsQueuedWithTheRateAndPitchOnlyForTheModesSpeakers() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The engine answers that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "usersLocaleIdentifier", "ja-JP");
        set(talk, "speech_mode", 1);
        set(talk, "speech_rate", 150);
        set(talk, "speech_pitch", 80);
        talk.findViewById(R.id.speechMuteImageButton).performClick();

        receive(talk, "peer", "g1", "こんにちは");
        TalkScreenTest.typeUtterance(talk, "おはよう");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TalkScreenTest.waitFor(() -> "おはよう".equals(shadowOf(tts).getLastSpokenText()));
        assertEquals(List.of("おはよう"), shadowOf(tts).getSpokenTextList());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void watchedWordVibratesAndShowsTheNotice() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        set(talk, "vibrate_when_detect_words", true);
        set(talk, "target_words", "会議 予算");
        receive(talk, "peer", "g1", "明日の予算です");
        assertEquals(400, shadowOf((Vibrator) talk.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(String.format(talk.getString(R.string.message_detect_word), "予算"), ShadowToast.getTextOfLatestToast());
    }
}
