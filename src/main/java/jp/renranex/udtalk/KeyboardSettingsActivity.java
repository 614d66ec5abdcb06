/*
 * Shows the keyboard's current settings and opens sub-screens to change them, storing what they
 * return in the default shared preferences. Each sub-screen is started for a result with its own
 * layout resource id as the request code. onActivityResult uses that id to decide which preference
 * keys to write. updateStatusTextViews reads those preferences on create and on every resume, so
 * values written by a returning sub-screen appear when this screen comes back. When the launching
 * intent carries a non-empty selectedText extra, the add-words screen opens at once and the extra
 * is then emptied.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;

public class KeyboardSettingsActivity extends Activity {
    private Handler _handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_settings);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.updateStatusTextViews();

        if (!this.getIntent().getStringExtra("selectedText").equals("")) {
            // This must run before the extra is emptied on the next line, because
            // onClickAddWordInappDict copies selectedText from this activity's intent into the
            // add-words intent.
            this.onClickAddWordInappDict(null);
            getIntent().putExtra("selectedText", "");
        }
    }

    /**
     * Refreshes the shared dictionary label, the kanji/kana summary and the account label from the
     * default shared preferences and the stored business login JSON.
     */
    void updateStatusTextViews() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String usingSharedDictionaryAccount = preferences.getString("kb_selected_shared_dictionary_account", "");
        String usingSharedDictionaryName = null;
        // An empty stored account means no shared dictionary is chosen. The name then stays null
        // and the in-app dictionary caption is shown below.
        if (!usingSharedDictionaryAccount.equals("")) {
            usingSharedDictionaryName = MainActivity.getOpenedDictionaryName(usingSharedDictionaryAccount);
        }
        TextView usingSharedDictTextView = findViewById(R.id.usingSharedDictionaryNameTextView);
        // The name text view is blanked on every call. The dictionary name, or the in-app caption,
        // always goes to the selected-name view instead.
        usingSharedDictTextView.setText("");
        if (usingSharedDictionaryName == null || usingSharedDictionaryName.equals("")) {
            usingSharedDictTextView = findViewById(R.id.selectedSharedDictionaryNameTextView);
            usingSharedDictTextView.setText(R.string.caption_using_inapp_dict);
        } else {
            usingSharedDictTextView = findViewById(R.id.selectedSharedDictionaryNameTextView);
            usingSharedDictTextView.setText(usingSharedDictionaryName);
        }

        // The summary is an optional rubi label ending in a comma, followed by the grade label.
        // With rubi on, it is the label, a comma, then whatever getGradeLabel returns for the
        // stored grade, whose stored default is the empty string.
        String kanjiKanaSettingsDesc = "";
        boolean showRubi = preferences.getBoolean("kb_show_rubi", false);
        if(showRubi)
            kanjiKanaSettingsDesc += "読み仮名あり,";
        String gradeString = SelectGradeActivity.getGradeLabel(preferences.getString("kb_kanjikana_grade", ""));
        kanjiKanaSettingsDesc += gradeString;
        TextView kanjiKanaSettingsTextView = findViewById(R.id.kanjiKanaSettingsTextView);
        kanjiKanaSettingsTextView.setText(kanjiKanaSettingsDesc);

        // A business login name takes priority. The compact plan caption is used only when no name
        // was found and compact_plan_enabled is set. With neither, the account text view keeps
        // whatever it showed before.
        SRLJSONObject businessLoginInfo = this.getBusinessLoginInfo();
        String accountName = null;
        if(businessLoginInfo != null) {
            accountName = businessLoginInfo.getString("name");
        }
        TextView selectAccountTextView = findViewById(R.id.accountTextView);
        if (accountName != null) {
            selectAccountTextView.setText(accountName);
        } else {
            if (preferences.getBoolean("compact_plan_enabled", false)) {
                accountName = this.getString(R.string.caption_compact_plan);
                selectAccountTextView.setText(accountName);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a sub-screen returns, Android calls onActivityResult before onResume, so the values
        // just committed there are shown here.
        this.updateStatusTextViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickDetailSettings(View v) {
        Intent intent = new Intent(this, KeyboardDetailSettingsActivity.class);
        // The layout id doubles as the request code. onActivityResult has no branch for this code,
        // so nothing is stored on return.
        startActivityForResult(intent, R.layout.activity_keyboard_detail_settings);
    }

    public void onClickAddWordInappDict(View v) {
        Intent intent = new Intent(this, AddWordsActivity.class);
        intent.putExtra("selectedText", this.getIntent().getStringExtra("selectedText"));
        // Results from this screen reach the empty add-words branch in onActivityResult, so no
        // preference changes on return.
        startActivityForResult(intent, R.layout.activity_add_words);
    }

    public void onClickSelectSharedDictionary(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, SelectDictionaryActivity.class);
        // Sends the currently stored account. onActivityResult reads the reply from the same extra
        // key and stores it under kb_selected_shared_dictionary_account.
        intent.putExtra("selected_shared_dictionary_account", preferences.getString("kb_selected_shared_dictionary_account", ""));
        startActivityForResult(intent, R.layout.activity_select_dictionary);
    }

    public void onClickKanjiKanaSettings(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, SelectGradeActivity.class);
        intent.putExtra("show_rubi", preferences.getBoolean("kb_show_rubi", false));
        intent.putExtra("show_osaka", preferences.getBoolean("kb_show_osaka", false));
        intent.putExtra("kanjikana_grade", preferences.getString("kb_kanjikana_grade", ""));
        // From this screen osakaEnabled is always sent as false, alongside the stored show_osaka
        // flag.
        intent.putExtra("osakaEnabled", false);
        startActivityForResult(intent, R.layout.activity_select_grade);
    }

    public void onClickFormatSettings(View v) {
        Intent intent = new Intent(this, KeyboardFormatSettingsActivity.class);
        startActivityForResult(intent, R.layout.activity_keyboard_format_settings);
    }

    public void onClickSelectAccount(View v) {
        SRLUtils.showSimpleAlert(this.getString(R.string.message_under_implementiation), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the layout id passed by the matching onClick method, which tells
        // which sub-screen finished.
        if (requestCode == R.layout.activity_select_dictionary) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("kb_selected_shared_dictionary_account", data.getStringExtra("selected_shared_dictionary_account"));
            // commit writes synchronously, so the value is in place when onResume calls
            // updateStatusTextViews right after.
            editor.commit();
        } else if (requestCode == R.layout.activity_add_words) {
        } else if (requestCode == R.layout.activity_select_grade) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            boolean showRubi = data.getBooleanExtra("show_rubi", false);
            editor.putBoolean("kb_show_rubi", showRubi);
            boolean showOsaka = data.getBooleanExtra("show_osaka", false);
            editor.putBoolean("kb_show_osaka", showOsaka);
            String kanjiKanaGrade = data.getStringExtra("kanjikana_grade");
            editor.putString("kb_kanjikana_grade", kanjiKanaGrade);
            editor.commit();
        }
    }

    /**
     * Parses the JSON stored under the businnes_login_info key. Returns null when the key is
     * missing or empty, which updateStatusTextViews treats as having no business account.
     */
    private SRLJSONObject getBusinessLoginInfo() {
        String businessLoginInfoStr = PreferenceManager.getDefaultSharedPreferences(this).getString("businnes_login_info", "");
        if (businessLoginInfoStr != null && !businessLoginInfoStr.equals("")) {
            return new SRLJSONObject(businessLoginInfoStr);
        }
        return null;
    }
}
