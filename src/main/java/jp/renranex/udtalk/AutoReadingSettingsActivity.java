/*
 * Edits three read-aloud settings kept in UDTPreferences: speech_mode, shown as one of four radio
 * buttons, and speech_rate and speech_pitch, shown on seek bars. onCreate loads the values into
 * the views, and onPause writes them back, so leaving the screen in any way saves them. Rate and
 * pitch are stored 50 above the seek bar progress. The default of 100 shows as progress 50, and
 * each reset button sets progress 50, which saves 100.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class AutoReadingSettingsActivity extends Activity {
    UDTPreferences _preferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_reading_settings);

        _preferences = new UDTPreferences(this);

        // アクションバーに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup speechModeRadioGroup = this.findViewById(R.id.speechModeRadioGroup);
        SeekBar speechRateSeekBar = this.findViewById(R.id.speechRateSeekBar);
        SeekBar speechPitchSeekBar = this.findViewById(R.id.speechPitchSeekBar);

        // Defaults to mode 3 when unset. A stored value outside 0–3 matches no case, and the group
        // keeps whatever the layout checks.
        int speechMode = _preferences.getInt("speech_mode", 3);

        switch (speechMode) {
            case 0:
            {
                speechModeRadioGroup.check(R.id.speechModeRadio0);
                break;
            }
            case 1:
            {
                speechModeRadioGroup.check(R.id.speechModeRadio1);
                break;
            }
            case 2:
            {
                speechModeRadioGroup.check(R.id.speechModeRadio2);
                break;
            }
            case 3:
            {
                speechModeRadioGroup.check(R.id.speechModeRadio3);
                break;
            }
        }

        int speechRate = _preferences.getInt("speech_rate", 100);
        int speechPitch = _preferences.getInt("speech_pitch", 100);

        // Converts stored values to seek bar progress. For example, a stored rate of 130 shows as
        // progress 80.
        speechRate = speechRate - 50;
        speechPitch = speechPitch - 50;

        speechRateSeekBar.setProgress(speechRate);
        speechPitchSeekBar.setProgress(speechPitch);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // アクションバーに戻るボタンが押された
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause also covers the Back button and the home button, since each of them
        // pauses the activity.
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();

        RadioGroup speechModeRadioGroup = this.findViewById(R.id.speechModeRadioGroup);
        SeekBar speechRateSeekBar = this.findViewById(R.id.speechRateSeekBar);
        SeekBar speechPitchSeekBar = this.findViewById(R.id.speechPitchSeekBar);

        int speechRate = speechRateSeekBar.getProgress();
        int speechPitch = speechPitchSeekBar.getProgress();

        editor.putInt("speech_rate", speechRate + 50);
        editor.putInt("speech_pitch", speechPitch + 50);

        // If no radio button is checked, the id is -1, no branch matches, and the stored
        // speech_mode stays unchanged.
        int checkedRadioButtonId = speechModeRadioGroup.getCheckedRadioButtonId();

        if (checkedRadioButtonId == R.id.speechModeRadio0) {
            editor.putInt("speech_mode", 0);
        } else if (checkedRadioButtonId == R.id.speechModeRadio1) {
            editor.putInt("speech_mode", 1);
        } else if (checkedRadioButtonId == R.id.speechModeRadio2) {
            editor.putInt("speech_mode", 2);
        } else if (checkedRadioButtonId == R.id.speechModeRadio3) {
            editor.putInt("speech_mode", 3);
        }

        editor.commit();
    }

    public void onClickSpeechRateResetButton(View v) {
        SeekBar speechRateSeekBar = this.findViewById(R.id.speechRateSeekBar);

        // Progress 50 is saved by onPause as 50 + 50 = 100, the same value as the default.
        speechRateSeekBar.setProgress(50);
    }

    public void onClickSpeechPitchResetButton(View v) {
        SeekBar speechPitchSeekBar = this.findViewById(R.id.speechPitchSeekBar);

        speechPitchSeekBar.setProgress(50);
    }
}
