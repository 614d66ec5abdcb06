/*
 * Lets the user choose speech recognition engine mode 0, 1 or 2 with radio buttons. The starting
 * mode comes from the "speechRecognitionEngineMode" preference (default 1), and onPause writes the
 * checked button back. Mode 2 is offered only when the current business login info has
 * "RecognizerOption" true, or when there is no login info; otherwise its button is disabled and a
 * stored 2 is reset to 0 at once.
 */
package jp.renranex.udtalk;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import jp.renranex.utils.SRLJSONObject;

public class SelectJapaneseSRModeActivity extends BaseActivity {

    /**
     * Created in onCreate and reused by onPause to save the choice.
     */
    UDTPreferences _preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_japanese_sr_mode);
        _preferences = new UDTPreferences(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup jaSRModeRadioGroup = findViewById(R.id.selectJapaneseSRRadioGroup);

        SRLJSONObject loginInfo = getCurrentBusinessLoginInfo();
        boolean recognizerOption;
        // No login info counts as the option being allowed.
        if(loginInfo != null) {
            recognizerOption = loginInfo.getBoolean("RecognizerOption");
        } else {
            recognizerOption = true;
        }

        int speechRecognitionEngineMode = _preferences.getInt("speechRecognitionEngineMode", 1);
        if(!recognizerOption) {
            findViewById(R.id.selectJapaneseSRRadio2).setEnabled(false);
            // The reset is committed here so the stored mode never stays on the disabled choice.
            if(speechRecognitionEngineMode == 2) {
                UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
                editor.putInt("speechRecognitionEngineMode", 0);
                editor.commit();
                speechRecognitionEngineMode = 0;
            }
        }

        if(speechRecognitionEngineMode == 0) {
            jaSRModeRadioGroup.check(R.id.selectJapaneseSRRadio0);
        } else if(speechRecognitionEngineMode == 1) {
            jaSRModeRadioGroup.check(R.id.selectJapaneseSRRadio1);
        } else if(speechRecognitionEngineMode == 2) {
            jaSRModeRadioGroup.check(R.id.selectJapaneseSRRadio2);
        } else {
            // Stored values outside 0 to 2 show as mode 0.
            jaSRModeRadioGroup.check(R.id.selectJapaneseSRRadio0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause; if no button is checked (id -1) or the id is unknown, 0 is stored.
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        RadioGroup jaSRModeRadioGroup = findViewById(R.id.selectJapaneseSRRadioGroup);
        if(jaSRModeRadioGroup.getCheckedRadioButtonId() == R.id.selectJapaneseSRRadio0) {
            editor.putInt("speechRecognitionEngineMode", 0);
        } else if(jaSRModeRadioGroup.getCheckedRadioButtonId() == R.id.selectJapaneseSRRadio1) {
            editor.putInt("speechRecognitionEngineMode", 1);
        } else if(jaSRModeRadioGroup.getCheckedRadioButtonId() == R.id.selectJapaneseSRRadio2) {
            editor.putInt("speechRecognitionEngineMode", 2);
        } else {
            editor.putInt("speechRecognitionEngineMode", 0);
        }
        editor.commit();
    }
}
