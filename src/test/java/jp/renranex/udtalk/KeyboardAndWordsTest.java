/*
 * Checks the keyboard settings screens, the shared dictionary picker, the user word list and the
 * talk menu entries that open them. Results are asserted through the default shared preferences
 * and the app's private files. Each test builds a screen, triggers a click or menu item, and turns
 * the started intent into the next activity with next(). Where a screen returns a result, its
 * result intent is handed back to the caller through receiveResult. Helpers from
 * AccountScreensTest and TalkScreenTest are reused for alerts, polling and opening a talk.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.renranex.utils.SRLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAndWordsTest {

    /**
     * Default preferences of the test application, which the screens here write to and which
     * Robolectric resets between tests.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Requires the next started intent to target the expected class, then builds that activity
        // from it so its extras reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void keyboardDetailAndFormatSettingsAreSaved() {
        KeyboardSettingsActivity settings = Robolectric.buildActivity(KeyboardSettingsActivity.class,
                new Intent().putExtra("selectedText", "")).setup().get();

        settings.onClickDetailSettings(null);
        ActivityController<KeyboardDetailSettingsActivity> detail = next(settings, KeyboardDetailSettingsActivity.class);
        ((Switch) detail.get().findViewById(R.id.enablePushToTalkSwitch)).setChecked(true);
        // The switch value is expected to be saved on pause, so the preference is read only after
        // pause().
        detail.pause();
        assertTrue(prefs.getBoolean("is_push_to_talk_enabled", false));

        settings.onClickFormatSettings(null);
        ActivityController<KeyboardFormatSettingsActivity> format = next(settings, KeyboardFormatSettingsActivity.class);
        ((Switch) format.get().findViewById(R.id.removeDotsSwitch)).setChecked(true);
        format.pause();
        assertTrue(prefs.getBoolean("kb_remove_dots", false));
        // Turning on dot removal is expected to turn auto-return with a period off; the default of
        // true makes the check fail if the key was never written.
        assertFalse(prefs.getBoolean("kb_auto_return_with_period", true));
    }

    static void answerInputAlert(String text) {
        // Same steps as HomeScreenTest.answer: the newest dialog's view must be an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharedDictionaryIsAddedOnlyWhenOpenAndSelectedForTheKeyboard() throws Exception {
        KeyboardSettingsActivity settings = Robolectric.buildActivity(KeyboardSettingsActivity.class,
                new Intent().putExtra("selectedText", "")).setup().get();
        settings.onClickSelectSharedDictionary(null);
        ActivityController<SelectDictionaryActivity> controller = next(settings, SelectDictionaryActivity.class);
        SelectDictionaryActivity select = controller.get();
        select.onClickAddSharedDictionaryButton(null);
        answerInputAlert("unknown@captions.example");
        // An account with no open dictionary is refused with an alert and adds no row.
        assertEquals(select.getString(R.string.message_dictionary_is_not_opened), AccountScreensTest.latestAlertMessage());
        select.onClickAddSharedDictionaryButton(null);
        answerInputAlert("glossary@captions.example");
        ListView list = select.findViewById(R.id.sharedDictionaryListView);
        // After one successful add the list has two rows, and position 1 is the added dictionary.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        // Stopping the picker saves its list, after which the name can be looked up by account.
        controller.stop();
        assertEquals("Medical glossary", MainActivity.getSharedDictionaryName("glossary@captions.example", select));
        // The picker's own result intent is passed back as RESULT_CANCELED; the settings screen is
        // expected to take the chosen account from its extras all the same.
        shadowOf(settings).receiveResult(select.getIntent(), Activity.RESULT_CANCELED, shadowOf(select).getResultIntent());
        assertEquals("glossary@captions.example", prefs.getString("kb_selected_shared_dictionary_account", null));
        // onResume is called directly so the label is read again from the saved selection.
        settings.onResume();
        assertEquals("Medical glossary", ((TextView) settings.findViewById(R.id.selectedSharedDictionaryNameTextView)).getText().toString());
    }

    @Test
    public void sharedDictionaryStaysWhenTheListIsLeftTwice() {
        java.util.HashMap<String, String> glossary = new java.util.HashMap<>();
        glossary.put("name", "Medical glossary");
        glossary.put("account", "glossary@captions.example");
        // Saves one dictionary entry of name and account before the picker opens, so it is listed
        // on start.
        MainActivity.saveSharedDictionaryArray(new java.util.ArrayList<>(java.util.List.of(glossary)), RuntimeEnvironment.getApplication());
        ActivityController<SelectDictionaryActivity> controller = Robolectric.buildActivity(SelectDictionaryActivity.class).setup();
        controller.pause().stop();
        // Leaving and reentering the picker through stop and restart must not lose the entry.
        controller.restart().resume();
        ListView list = controller.get().findViewById(R.id.sharedDictionaryListView);
        assertEquals(2, list.getAdapter().getCount());
        controller.pause().stop();
        // A second stop saves again, and the name is still found by its account.
        assertEquals("Medical glossary", MainActivity.getSharedDictionaryName("glossary@captions.example", controller.get()));
    }

    @Test
    public void ownWordsAreAddedEditedDeletedSavedAndUploaded() throws Exception {
        // An account for uploading words; later the test waits for words_modified to clear as the
        // sign that the upload ran.
        prefs.edit().putString("word_register_account", "words@captions.example").commit();
        AddWordsActivity words = Robolectric.buildActivity(AddWordsActivity.class,
                new Intent().putExtra("selectedText", "東京")).setup().get();
        Intent add = shadowOf(words).getNextStartedActivity();
        // Opening with selected text starts the edit screen at once, with a kana reading filled in
        // from the written form.
        assertEquals("とうきょう", add.getStringExtra("spokenForm"));
        EditWordActivity edit = Robolectric.buildActivity(EditWordActivity.class, add).setup().get();
        edit.onClickOkButton(null);
        // The edit result goes back to the word list, which is expected to save it to words.txt as
        // JSON.
        shadowOf(words).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(readWords(words).contains("\"spokenForm\":\"とうきょう\""));
        // Polls until the modified flag, read with a default of true, is cleared.
        AccountScreensTest.waitUntil(() -> !prefs.getBoolean("words_modified", true));

        ListView list = words.findViewById(R.id.wordListView);
        list.performItemClick(null, 0, 0);
        Intent change = shadowOf(words).getNextStartedActivity();
        edit = Robolectric.buildActivity(EditWordActivity.class, change).setup().get();
        ((EditText) edit.findViewById(R.id.writtenFormEditText)).setText("東京都");
        ((EditText) edit.findViewById(R.id.spokenFormEditText)).setText("とうきょうと");
        edit.onClickOkButton(null);
        shadowOf(words).receiveResult(change, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Editing row 0 replaces that word rather than adding one.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(readWords(words).contains("東京都"));

        // A context item with id 1 on the row at position 0 deletes that word, leaving an empty
        // JSON array in the file.
        words.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals("[]", readWords(words));
    }

    static String readWords(Activity activity) throws Exception {
        // Reads the whole word list from the app's private file words.txt.
        return SRLUtils.readText(activity.openFileInput("words.txt"));
    }

    @Test
    public void talkMenuOpensWordsDictionaryAndAccountScreens() {
        UtteranceActivity talk = TalkScreenTest.openTalk();
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_register_user_words));
        next(talk, AddWordsActivity.class);
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_account));
        next(talk, SelectAccountActivity.class);
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_dictionary));
        Intent select = shadowOf(talk).getNextStartedActivity();
        // The dictionary menu result comes back as RESULT_CANCELED with an account extra, and the
        // account is still expected to be saved as the talk's selected dictionary.
        shadowOf(talk).receiveResult(select, Activity.RESULT_CANCELED, new Intent().putExtra("selected_shared_dictionary_account", "glossary@captions.example"));
        assertEquals("glossary@captions.example", prefs.getString("selected_shared_dictionary_account", null));
    }

    @Test
    public void editWordAcceptsOnlyAKanaReading() {
        ActivityController<EditWordActivity> controller = Robolectric.buildActivity(EditWordActivity.class,
                new Intent().putExtra("writtenForm", "東京").putExtra("spokenForm", "東京").putExtra("position", 2)).setup();
        EditWordActivity edit = controller.get();
        // A reading equal to the written form is not accepted, so the screen stays open and shows
        // a toast.
        edit.onClickOkButton(null);
        assertFalse(edit.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("\u8aad\u307f\u306f"));

        ((EditText) edit.findViewById(R.id.spokenFormEditText)).setText("とうきょう");
        edit.onClickOkButton(null);
        // Once the reading is kana the screen finishes, returning the reading and the position it
        // was given, so the caller can replace that row.
        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("とうきょう", result.getStringExtra("spokenForm"));
        assertEquals(2, result.getIntExtra("position", -1));
    }
}
