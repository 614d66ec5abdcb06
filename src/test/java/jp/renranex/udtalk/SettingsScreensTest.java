/*
 * Robolectric tests that drive each settings screen the way a user would and then read back what
 * it saved. Each test opens a screen with open(), which runs the activity through setup() into its
 * resumed state, then changes widgets or clicks buttons. It leaves the screen with pause(), which
 * is when the screens persist their state. It then reads the values through a UDTPreferences built
 * on the same application context. Preferences seeded with put()/putInt() before a screen opens,
 * above all a "businnes_login_info" JSON, decide which options the screen enables and which values
 * it forces.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each settings screen: a change made on the screen, left by pausing it, reads back the way the
 * app reads it; and the rules the screens enforce.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Shared by every test and by the helpers; it reads the same store the screens write, so
     * values saved on pause are visible here without reopening anything.
     */
    private final UDTPreferences prefs = new UDTPreferences(RuntimeEnvironment.getApplication());

    /**
     * Seeds one string preference before a screen is opened; commit() writes it at once, so the
     * screen's onCreate already sees it.
     */
    private void put(String key, String value) {
        UDTPreferences.UDTPreferencesEditor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Integer counterpart of put(), used to seed a mode value the screen is expected to override.
     */
    private void putInt(String key, int value) {
        UDTPreferences.UDTPreferencesEditor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so layouts are inflated and
     * listeners attached before the test touches views.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Convenience overload for screens that need no extras: builds an explicit intent for the same
     * class.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Five widgets are changed, then pause() is called before anything is asserted, because the
     * values are expected to be written only when the screen is left.
     */
    @Test
    public void talkSettingsSaveNameFontAndWordsOnLeaving() {
        ActivityController<TalkSettingsActivity> c = open(TalkSettingsActivity.class);
        TalkSettingsActivity a = c.get();
        ((EditText) a.findViewById(R.id.nameEditText)).setText("Taro");
        ((SeekBar) a.findViewById(R.id.fontSizeSeekBar)).setProgress(14);
        ((RadioGroup) a.findViewById(R.id.selectFontRadioGroup)).check(R.id.selectFontRadio0);
        ((CheckBox) a.findViewById(R.id.vibrateWhenDetectWordsCheckBox)).setChecked(true);
        ((EditText) a.findViewById(R.id.targetWordsEditText)).setText("hello world");
        // With no business login seeded, the JA→EN engine radio is disabled, and the saved flag
        // below must therefore be the Google one.
        assertFalse(a.findViewById(R.id.selectJapaneseATRadio0).isEnabled());
        c.pause();

        assertEquals("Taro", prefs.getString("name", ""));
        // The seek bar was set to 14 but the stored size is 24f, so the screen maps progress to a
        // font size rather than storing progress directly.
        assertEquals(24f, prefs.getFloat("font_size", 0), 0);
        assertEquals(0, prefs.getInt("selectedFontIndex", 1));
        assertTrue(prefs.getBoolean("vibrate_when_detect_words", false));
        assertEquals("hello world", prefs.getString("target_words", ""));
        // Without a business login the JA→EN engine is locked to Google.
        assertTrue(prefs.getBoolean("isUsingGoogleAT", false));

        // The handler is called directly with a null view; the assertions after it only need the
        // intent it starts, not the click source.
        a.onClickSelectAudioInputDeviceItem(null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectAudioInputDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed to open the next screen, proving that screen accepts it
        // and does not finish immediately.
        assertFalse(open(SelectAudioInputDeviceActivity.class, next).get().isFinishing());
    }

    /**
     * Repeats the font-size round trip with the static UDTPreferences.Delegate in place, so every
     * value passes through a string-only map.
     */
    @Test
    public void talkSettingsKeepTheFontSizeInADelegateUnderACommaLocale() {
        // The delegate's get/put take and return strings, so the float font size must be written
        // and parsed as text here.
        HashMap<String, String> store = new HashMap<>();
        UDTPreferences.Delegate = new UDTPreferences.UDTPreferencesDelegate() {
            @Override
            public String get(String key, String def) {
                return store.getOrDefault(key, def);
            }

            @Override
            public boolean put(String key, String value) {
                store.put(key, value);
                return true;
            }

            @Override
            public boolean remove(String key) {
                return store.remove(key) != null;
            }
        };
        // Under Locale.GERMANY the decimal separator is a comma, so a float written with locale
        // formatting (e.g. "24,0") must still read back as 24f.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The finally block restores the default locale and clears the static delegate; both are
        // process-wide and would otherwise leak into later tests.
        try {
            ActivityController<TalkSettingsActivity> c = open(TalkSettingsActivity.class);
            ((SeekBar) c.get().findViewById(R.id.fontSizeSeekBar)).setProgress(14);
            c.pause();
            assertEquals(24f, prefs.getFloat("font_size", 0), 0);
        } finally {
            Locale.setDefault(locale);
            UDTPreferences.Delegate = null;
        }
    }

    @Test
    public void speakerDetectionResetDeletesTheMeetingsSpeakersAfterConfirming() throws Exception {
        // The reset is checked through this file under target/stubs; it is deleted first so a file
        // left by an earlier run cannot satisfy the wait loop.
        File log = new File("target/stubs/diarization-resets.txt");
        log.delete();
        // The stored diarization JSON names the meeting whose speaker data the reset is expected
        // to delete.
        put("diarization", "{\"meetingId\":\"m42\"}");
        TalkSettingsActivity a = open(TalkSettingsActivity.class).get();
        a.onClickResetDetectionDataButton(null);
        // The reset only happens after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 rounds of 50 ms (about 5 s), idling the main looper each round so posted
        // callbacks can run, until the log file appears.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The file is expected to hold exactly one line with the meeting id taken from the seeded
        // JSON.
        assertEquals("m42\n", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void translationEngineFollowsTheBusinessLoginFlags() {
        // A login with LimitedTranslation set locks out the second engine radio and forces the
        // non-Google engine on save.
        put("businnes_login_info", "{\"name\":\"acme\",\"LimitedTranslation\":true}");
        ActivityController<TalkSettingsActivity> c = open(TalkSettingsActivity.class);
        assertFalse(c.get().findViewById(R.id.selectJapaneseATRadio1).isEnabled());
        c.pause();
        assertFalse(prefs.getBoolean("isUsingGoogleAT", true));

        // A login without the flag leaves the radio enabled, and choosing it saves the Google
        // engine.
        put("businnes_login_info", "{\"name\":\"acme\"}");
        c = open(TalkSettingsActivity.class);
        c.get().findViewById(R.id.selectJapaneseATRadio1).performClick();
        c.pause();
        assertTrue(prefs.getBoolean("isUsingGoogleAT", false));
    }

    @Test
    public void autoReadingSavesModeRateAndPitchAndResets() {
        ActivityController<AutoReadingSettingsActivity> c = open(AutoReadingSettingsActivity.class);
        AutoReadingSettingsActivity a = c.get();
        // Mode radio 1 is expected to be saved as speech_mode 1.
        a.findViewById(R.id.speechModeRadio1).performClick();
        ((SeekBar) a.findViewById(R.id.speechRateSeekBar)).setProgress(80);
        ((SeekBar) a.findViewById(R.id.speechPitchSeekBar)).setProgress(10);
        // The reset sets pitch to 100 although the seek bar was moved to 10, so the saved pitch is
        // the reset value, not the slider's.
        a.onClickSpeechPitchResetButton(null);
        c.pause();
        assertEquals(1, prefs.getInt("speech_mode", 3));
        // Rate progress 80 reads back as 130, so the screen maps progress to rate rather than
        // storing it raw.
        assertEquals(130, prefs.getInt("speech_rate", 100));
        assertEquals(100, prefs.getInt("speech_pitch", 0));
    }

    @Test
    public void closedCaptionUrlIsStrippedOfSpacesAndClearable() {
        ActivityController<CCServiceSettingActivity> c = open(CCServiceSettingActivity.class);
        CCServiceSettingActivity a = c.get();
        ((CheckBox) a.findViewById(R.id.enableSendingClosedCaptionCheckBox)).setChecked(true);
        ((EditText) a.findViewById(R.id.youtubeCCURLEditText)).setText(" https://cc.example/x?cid=1 2\n");
        ((EditText) a.findViewById(R.id.apiTokenEditText)).setText("token");
        // Clearing the API token empties the zoom entry: it reads back as "" rather than the "x"
        // default, so the key is written as empty, not removed.
        a.findViewById(R.id.clearApiTokenButton).performClick();
        a.findViewById(R.id.selectSubtilteContentRadio02).performClick();
        c.pause();
        assertTrue(prefs.getBoolean("enable_sending_closed_caption", false));
        assertEquals("https://cc.example/x?cid=12", prefs.getString("cc_service_youtube", ""));
        assertEquals("", prefs.getString("cc_service_zoom", "x"));
        assertEquals(1, prefs.getInt("cc_service_content_mode", 0));
    }

    @Test
    public void defaultSrModeIsStandardOnlyWithoutABusinessLogin() {
        // Mode 0 is seeded so the test can see the screen replace it.
        putInt("defaultSpeechRecognitionEngineMode", 0);
        ActivityController<SelectDefaultSRModeActivity> c = open(SelectDefaultSRModeActivity.class);
        // Without a business login, option 0 is disabled, and leaving the screen turns the seeded
        // 0 into 2.
        assertFalse(c.get().findViewById(R.id.selectDefaultSRRadio0).isEnabled());
        c.pause();
        assertEquals(2, prefs.getInt("defaultSpeechRecognitionEngineMode", 0));

        // A login without RecognizerOption refuses mode 2 and falls back to stream.
        put("businnes_login_info", "{\"name\":\"acme\",\"RecognizerOption\":false}");
        c = open(SelectDefaultSRModeActivity.class);
        assertFalse(c.get().findViewById(R.id.selectDefaultSRRadio2).isEnabled());
        // Read before any pause: opening the screen already replaced the stored 2 with 1, because
        // mode 2 is refused under this login.
        assertEquals(1, prefs.getInt("defaultSpeechRecognitionEngineMode", 2));
        c.get().findViewById(R.id.selectDefaultSRRadio0).performClick();
        c.pause();
        // Option 0 remains selectable under this login and is saved as chosen.
        assertEquals(0, prefs.getInt("defaultSpeechRecognitionEngineMode", 2));
    }

    @Test
    public void japaneseSrModeSavesTheChoiceAndRefusesModeTwoWithoutTheOption() {
        ActivityController<SelectJapaneseSRModeActivity> c = open(SelectJapaneseSRModeActivity.class);
        // Without a login, mode 2 is accepted and saved.
        c.get().findViewById(R.id.selectJapaneseSRRadio2).performClick();
        c.pause();
        assertEquals(2, prefs.getInt("speechRecognitionEngineMode", 1));

        put("businnes_login_info", "{\"name\":\"acme\",\"RecognizerOption\":false}");
        c = open(SelectJapaneseSRModeActivity.class);
        // With a login lacking RecognizerOption, the stored mode 2 is refused and 0 is saved
        // instead when the screen is left.
        assertFalse(c.get().findViewById(R.id.selectJapaneseSRRadio2).isEnabled());
        c.pause();
        assertEquals(0, prefs.getInt("speechRecognitionEngineMode", 1));
    }

    @Test
    public void gradeAndFlagsAreReturnedToTheCaller() {
        // An empty grade string is passed in; the list shows it as the first row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGradeActivity.class)
                .putExtra("kanjikana_grade", "").putExtra("show_rubi", true).putExtra("osakaEnabled", false);
        SelectGradeActivity a = open(SelectGradeActivity.class, intent).get();
        ListView list = a.findViewById(R.id.gradeListView);
        assertEquals(0, list.getCheckedItemPosition());
        // Row 3 corresponds to grade "2" in the result below.
        list.performItemClick(null, 3, 3);
        ((CheckBox) a.findViewById(R.id.showRubiCheckBox)).setChecked(false);
        // Unchecking the rubi box disables the Osaka accent box.
        assertFalse(a.findViewById(R.id.showOsakaAccentCheckBox).isEnabled());
        // finish() without an explicit result still leaves a result intent carrying the choices,
        // with RESULT_CANCELED as the code.
        a.finish();

        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("2", result.getStringExtra("kanjikana_grade"));
        // getGradeLabel turns the returned "2" into the label shown for that grade.
        assertEquals("小学２年生", SelectGradeActivity.getGradeLabel(result.getStringExtra("kanjikana_grade")));
        assertFalse(result.getBooleanExtra("show_rubi", true));
    }

    @Test
    public void translationLanguageIsStoredUnderTheCallersKeyAndRecentListIsCapped() {
        // Seeds ten recent locale identifiers in oldest-first order, each followed by a comma.
        put("selected_locale_identifiers", "ja-JP,en-US,ko-KR,zh-CN,zh-TW,de-DE,it-IT,es-ES,ru-RU,th-TH,");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLanguageActivity.class)
                .putExtra("preferenceKey", "translateLocaleIdentifier").putExtra("defaultSelection", "-")
                .putExtra("defaultName", "Off");
        ActivityController<SelectLanguageActivity> c = open(SelectLanguageActivity.class, intent);
        SelectLanguageActivity a = c.get();
        // The row is looked up by identifier instead of being hard-coded, so the test does not
        // depend on list order.
        int row = a.mLocaleIdentifiers.indexOf("fr-FR");
        ListView list = a.findViewById(R.id.languageListView);
        list.performItemClick(null, row, row);
        // A selection finishes the screen at once; pause() then lets the choice be saved.
        assertTrue(a.isFinishing());
        c.pause();

        // The choice is stored under the caller-supplied "preferenceKey", so MainActivity's getter
        // for that key returns it.
        assertEquals("fr-FR", MainActivity.getTranslateLocaleIdentifier(a));
        // The recent list stays at ten entries: the oldest, ja-JP, is dropped and fr-FR is
        // appended at the end, trailing comma kept.
        assertEquals("en-US,ko-KR,zh-CN,zh-TW,de-DE,it-IT,es-ES,ru-RU,th-TH,fr-FR,",
                prefs.getString("selected_locale_identifiers", ""));
        // Each language row shows its country's flag.
        assertNotEquals(0, MainActivity.getDrawableId("flags_FR", a));
    }

    @Test
    public void appSettingsOpenFromTheHomeMenuAndSaveOnLeaving() {
        // The licence agreement flag is set before the home screen is opened, so the test starts
        // from an already agreed state.
        UDTPreferences.UDTPreferencesEditor editor = prefs.edit();
        editor.putBoolean("license_agreement", true);
        editor.commit();
        MainActivity main = open(MainActivity.class).get();
        // The settings screen must be reachable from the home screen's action_settings menu item.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<SettingActivity> c = open(SettingActivity.class, next);
        SettingActivity a = c.get();
        ((CheckBox) a.findViewById(R.id.ngWordsEnabledCheckBox)).setChecked(false);
        a.findViewById(R.id.logAutoDeletionModeRadio2).performClick();
        a.findViewById(R.id.enableChangeModeNameSwipingSwitch).performClick();
        a.findViewById(R.id.selectUsersLanguageButton).performClick();
        // The users-language button opens the language picker with its own preference key, the key
        // the picker then saves under (see the previous test).
        assertEquals("usersLocaleIdentifier", shadowOf(a).getNextStartedActivity().getStringExtra("preferenceKey"));
        a.onClickLicenseButton(null);
        // The licence button passes its page to the next activity in the "URL" extra.
        assertEquals("https://app.example/license.html", shadowOf(a).getNextStartedActivity().getStringExtra("URL"));
        // The three values changed above are checked after pause() has saved them.
        c.pause();
        assertFalse(prefs.getBoolean("ng_words_enabled", true));
        assertEquals(2, prefs.getInt("log_auto_deletion_mode", 0));
        assertTrue(prefs.getBoolean("change_mode_name_swiping", false));
    }

    @Test
    public void wordsAccountIsRefusedWhileABusinessAccountIsSet() {
        // No business login yet: the words-account label opens its account screen.
        SettingActivity a = open(SettingActivity.class).get();
        a.findViewById(R.id.WordRegisterAccountLabel).performClick();
        assertEquals(WordsRegisterAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        put("businnes_login_info", "{\"name\":\"acme\"}");
        // Reopened with a login seeded: the screen shows the business account name and refuses the
        // words account with a dialog and no new activity.
        a = open(SettingActivity.class).get();
        assertEquals("acme", ((TextView) a.findViewById(R.id.businessLoginAccountTextView)).getText().toString());
        a.findViewById(R.id.WordRegisterAccountLabel).performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.message_account_already_input),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
