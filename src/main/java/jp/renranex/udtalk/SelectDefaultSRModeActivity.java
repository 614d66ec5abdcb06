/*
 * Lets the user pick the default speech recognition engine mode, stored as an int under
 * defaultSpeechRecognitionEngineMode in UDTPreferences. onCreate reads the business login's
 * RecognizerOption flag to decide which radio buttons to disable. It may rewrite the stored mode
 * to fit, then checks the matching button, and onPause writes the checked button back. Without a
 * business login, buttons 0 and 1 are disabled and mode 2 is stored. Without RecognizerOption,
 * button 2 is disabled and a stored 2 becomes 1.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import jp.renranex.utils.SRLJSONObject;

public class SelectDefaultSRModeActivity extends BaseActivity {
    UDTPreferences _preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_default_sr_mode);

        _preferences = new UDTPreferences(this);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        RadioGroup radioGroup = findViewById(R.id.selectDefaultSRRadioGroup);
        SRLJSONObject accountInfo = this.getCurrentBusinessLoginInfo();
        boolean recognizerOption = false;
        if (accountInfo != null) {
            // Only with a business login does this flag decide whether button 2 stays usable.
            recognizerOption = accountInfo.getBoolean("RecognizerOption");
        } else {
            this.findViewById(R.id.selectDefaultSRRadio0).setEnabled(false);
            this.findViewById(R.id.selectDefaultSRRadio1).setEnabled(false);

            UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
            // 標準
            editor.putInt("defaultSpeechRecognitionEngineMode", 2);
            editor.commit();

            // Treated as true so that button 2, the only one left enabled in this branch, stays
            // usable.
            recognizerOption = true;
        }

        // The default of 2 applies when no mode has been stored yet.
        int defaultSRMode = _preferences.getInt("defaultSpeechRecognitionEngineMode", 2);
        if( !recognizerOption ) {
            this.findViewById(R.id.selectDefaultSRRadio2).setEnabled(false);

            // A stored 2 would check a disabled button, so it is changed to 1 and saved. Stored 0
            // or 1 are kept.
            if (defaultSRMode == 2) {
                UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
                // ストリーム
                editor.putInt("defaultSpeechRecognitionEngineMode", 1);
                editor.commit();

                defaultSRMode = 1;
            }
        }

        // Any value other than 0, 1 or 2 checks button 0. For example, a stored 5 checks button 0,
        // and onPause then saves 0.
        if (defaultSRMode == 0) {
            // 文節
            radioGroup.check(R.id.selectDefaultSRRadio0);
        } else if (defaultSRMode == 1) {
            // ストリーム
            radioGroup.check(R.id.selectDefaultSRRadio1);
        } else if (defaultSRMode == 2) {
            // 標準
            radioGroup.check(R.id.selectDefaultSRRadio2);
        } else {
            // 文節
            radioGroup.check(R.id.selectDefaultSRRadio0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the choice however the screen is left, including by the up
        // button.
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();

        RadioGroup radioGroup = findViewById(R.id.selectDefaultSRRadioGroup);
        if (radioGroup.getCheckedRadioButtonId() == R.id.selectDefaultSRRadio0) {
            editor.putInt("defaultSpeechRecognitionEngineMode", 0);
        } else if (radioGroup.getCheckedRadioButtonId() == R.id.selectDefaultSRRadio1) {
            editor.putInt("defaultSpeechRecognitionEngineMode", 1);
        } else if (radioGroup.getCheckedRadioButtonId() == R.id.selectDefaultSRRadio2) {
            editor.putInt("defaultSpeechRecognitionEngineMode", 2);
        } else {
            // When no button is checked, mode 0 is saved.
            editor.putInt("defaultSpeechRecognitionEngineMode", 0);
        }

        editor.commit();
    }
}
