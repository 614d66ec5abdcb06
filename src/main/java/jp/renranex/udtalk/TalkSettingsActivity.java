/*
 * Settings screen that copies stored preferences into its widgets in onCreate and writes every
 * widget back through one editor in onPause, committing at the end. Leaving or hiding the screen
 * therefore persists whatever is on screen, including choices that onCreate forced. The translator
 * radio group can be locked by the business login info. Button handlers reset the speech seek
 * bars, delete speaker detection data for the stored meeting with an HTTP DELETE after a yes/no
 * prompt, and open the audio input device picker.
 */
package jp.renranex.udtalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;
import jp.renranex.utils.WebApiAsyncTask;

public class TalkSettingsActivity extends BaseActivity {
	/**
	 * Created in onCreate and used later by onPause and the reset dialog's listener.
	 */
	UDTPreferences _preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_settings);
		_preferences = new UDTPreferences(this);


		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		EditText nameEditText = findViewById(R.id.nameEditText);
		EditText kanaEditText = findViewById(R.id.kanaEditText);
		CheckBox sendNameCheckBox = findViewById(R.id.sendNameCheckBox);
		CheckBox bluetoothMicCheckBox = findViewById(R.id.bluetoothMicrophoneCheckBox);
		CheckBox stopByIjoudesuCheckBox = findViewById(R.id.stopByIjoudesuCheckBox);
		CheckBox blackBackgroundCheckBox = findViewById(R.id.blackBackgroundCheckBox);
		CheckBox showingLatingReadingCheckBox = findViewById(R.id.showLatinReadingCheckBox);
		CheckBox keepFillerTokenCheckBox = findViewById(R.id.keepFillerTokenCheckBox);
		CheckBox speakerDetectionCheckBox = findViewById(R.id.speakerDetectionCheckBox);
		CheckBox autoReturnWithPeriodCheckBox = findViewById(R.id.autoReturnWithPeriodCheckBox);
		CheckBox removeDotsCheckBox = findViewById(R.id.removeDotsCheckBox);
		CheckBox autoRestartWhenInterruptedCheckBox = findViewById(R.id.autoRestartWhenInterruptedCheckBox);
		CheckBox vibrateWhenNewUtteranceCheckBox = findViewById(R.id.vibrateNewUtteranceCheckBox);
		CheckBox vibrateWhenDetectWordsCheckBox = findViewById(R.id.vibrateWhenDetectWordsCheckBox);
		EditText targetWordsEditText = findViewById(R.id.targetWordsEditText);
		SeekBar fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar);
		CheckBox cameraLayerCheckBox = findViewById(R.id.cameraLayerCheckBox);
		CheckBox fullScreenModeCheckBox = findViewById(R.id.fullScreenCheckBox);
        CheckBox bottomDisplayAreaCheckBox = findViewById(R.id.bottomDisplayAreaCheckBox);

		// Defaults apply only when a key has never been stored; the name falls back to the build's
		// user name.
		nameEditText.setText(_preferences.getString("name", Build.USER));
		kanaEditText.setText(_preferences.getString("name_kana", ""));
		sendNameCheckBox.setChecked(_preferences.getBoolean("send_name", true));
		bluetoothMicCheckBox.setChecked(_preferences.getBoolean("bluetooth_microphone", false));
		stopByIjoudesuCheckBox.setChecked(_preferences.getBoolean("stop_by_ijoudesu", false));
		blackBackgroundCheckBox.setChecked(_preferences.getBoolean("black_background", MainActivity.isForMoverio));
		showingLatingReadingCheckBox.setChecked(_preferences.getBoolean("show_lating_reading", false));
		keepFillerTokenCheckBox.setChecked(_preferences.getBoolean("keep_filler_token", false));
		speakerDetectionCheckBox.setChecked(_preferences.getBoolean("speaker_detection", false));
		autoReturnWithPeriodCheckBox.setChecked(_preferences.getBoolean("auto_return_with_period", true));
		removeDotsCheckBox.setChecked(_preferences.getBoolean("remove_dots", false));
		autoRestartWhenInterruptedCheckBox.setChecked(_preferences.getBoolean("auto_restart_when_interrupted", false));
		vibrateWhenNewUtteranceCheckBox.setChecked(_preferences.getBoolean("vibrate_new_utterance", false));
		vibrateWhenDetectWordsCheckBox.setChecked(_preferences.getBoolean("vibrate_when_detect_words", false));
		targetWordsEditText.setText(_preferences.getString("target_words", ""));
		cameraLayerCheckBox.setChecked(_preferences.getBoolean("camera_layer", false));
		fullScreenModeCheckBox.setChecked(_preferences.getBoolean("full_screen_mode", false));
        bottomDisplayAreaCheckBox.setChecked(_preferences.getBoolean("bottom_display_area", false));

		// The seek bar holds the size minus 10, and onPause adds the 10 back; a stored 20.0 gives
		// progress 10. A fractional size is truncated, so 20.7 shows as 10 and is saved again as
		// 20.
		float fontSize = _preferences.getFloat("font_size", MainActivity.isForMoverio ? 30 : 20);
		fontSizeSeekBar.setProgress(((int)fontSize) - 10);

		// INVISIBLE hides these rows but keeps their space in the layout, and onPause still saves
		// their check boxes.
		if (!MainActivity.isForMoverio) {
            ((LinearLayout)findViewById(R.id.cameraLayerLinearLayout)).setVisibility(View.INVISIBLE);
			((LinearLayout)findViewById(R.id.fullScreenLinearLayout)).setVisibility(View.INVISIBLE);
            ((LinearLayout)findViewById(R.id.bottomDisplayAreaLinearLayout)).setVisibility(View.INVISIBLE);
        }
		
		RadioGroup radioGroup = findViewById(R.id.selectJapaneseATRadioGroup);
		// The stored flag maps true to Radio1 and false to Radio0, and it defaults to true.
		int selectedRadioId = _preferences.getBoolean("isUsingGoogleAT", true) ? R.id.selectJapaneseATRadio1 : R.id.selectJapaneseATRadio0;
		boolean enableJapaneseATSetting = false;
		// With no login info, Radio1 is forced and the group is locked. With login info, the
		// stored choice survives only when both account flags are false. Otherwise
		// UseGoogleTranslator picks Radio1, and LimitedTranslation alone picks Radio0.
		SRLJSONObject current = getCurrentBusinessLoginInfo();
		if (current != null) {
			boolean limitedTranslation = current.getBoolean("LimitedTranslation");
			boolean useGoogleTranslator = current.getBoolean("UseGoogleTranslator");
			// the user may choose only when the account fixes neither option
			if (!limitedTranslation && !useGoogleTranslator) {
				enableJapaneseATSetting = true;
			} else {
				selectedRadioId = useGoogleTranslator ? R.id.selectJapaneseATRadio1 : R.id.selectJapaneseATRadio0;
			}
		} else {
			selectedRadioId = R.id.selectJapaneseATRadio1;
		}
		if (enableJapaneseATSetting) {
			radioGroup.setEnabled(true);
		} else {
			// Disabling a RadioGroup does not disable its child buttons, so each button is
			// disabled as well.
			radioGroup.setEnabled(false);
			(findViewById(R.id.selectJapaneseATRadio0)).setEnabled(false);
			(findViewById(R.id.selectJapaneseATRadio1)).setEnabled(false);
		}
		// onPause saves whichever button is checked, so a choice forced here is written back to
		// the preferences.
		radioGroup.check(selectedRadioId);

		radioGroup = findViewById(R.id.selectFontRadioGroup);
		selectedRadioId = R.id.selectFontRadio0;
		// Any stored index other than 0 or 1 leaves Radio0 checked; the default index is 1.
		int fontIndex = _preferences.getInt("selectedFontIndex", 1);
		if (fontIndex == 0) {
			selectedRadioId = R.id.selectFontRadio0;
		} else if (fontIndex == 1) {
			selectedRadioId = R.id.selectFontRadio1;
		}
		radioGroup.check(selectedRadioId);

		radioGroup = findViewById(R.id.selectFontStyleRadioGroup);
		selectedRadioId = R.id.selectFontStyleRadio0;
		// The same mapping as the font index, but the default is 0.
		int fontStyleIndex = _preferences.getInt("selectedFontStyleIndex", 0);
		if (fontStyleIndex == 0) {
			selectedRadioId = R.id.selectFontStyleRadio0;
		} else if (fontStyleIndex == 1) {
			selectedRadioId = R.id.selectFontStyleRadio1;
		}
		radioGroup.check(selectedRadioId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up button only finishes this activity, which returns to whatever launched it.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// This runs on every pause, not only when the activity finishes. The views are looked up
		// again by id because onCreate keeps no references to them.
		super.onPause();

		// Each put goes to the Delegate if it accepts the key; otherwise it is staged in this
		// editor until commit.
		UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
		EditText nameEditText = findViewById(R.id.nameEditText);
		EditText kanaEditText = findViewById(R.id.kanaEditText);
		CheckBox sendNameCheckBox = findViewById(R.id.sendNameCheckBox);
		CheckBox bluetoothMicCheckBox = findViewById(R.id.bluetoothMicrophoneCheckBox);
		CheckBox stopByIjoudesuCheckBox = findViewById(R.id.stopByIjoudesuCheckBox);
		CheckBox blackBackgroundCheckBox = findViewById(R.id.blackBackgroundCheckBox);
		CheckBox showingLatingReadingCheckBox = findViewById(R.id.showLatinReadingCheckBox);
		CheckBox keepFillerTokenCheckBox = findViewById(R.id.keepFillerTokenCheckBox);
		CheckBox speakerDetectionCheckBox = findViewById(R.id.speakerDetectionCheckBox);
		CheckBox autoReturnWithPeriodCheckBox = findViewById(R.id.autoReturnWithPeriodCheckBox);
		CheckBox removeDotsCheckBox = findViewById(R.id.removeDotsCheckBox);
		CheckBox autoRestartWhenInterruptedCheckBox = findViewById(R.id.autoRestartWhenInterruptedCheckBox);
		CheckBox vibrateWhenNewUtteranceCheckBox = findViewById(R.id.vibrateNewUtteranceCheckBox);
		CheckBox vibrateWhenDetectWordsCheckBox = findViewById(R.id.vibrateWhenDetectWordsCheckBox);
		EditText targetWordsEditText = findViewById(R.id.targetWordsEditText);
		SeekBar fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar);
		CheckBox cameraLayerCheckBox = findViewById(R.id.cameraLayerCheckBox);
		CheckBox fullScreenModeCheckBox = findViewById(R.id.fullScreenCheckBox);
        CheckBox bottomDisplayAreaCheckBox = findViewById(R.id.bottomDisplayAreaCheckBox);

		editor.putString("name", nameEditText.getText().toString());
		editor.putString("name_kana", kanaEditText.getText().toString());
		editor.putBoolean("send_name", sendNameCheckBox.isChecked());
		editor.putBoolean("bluetooth_microphone", bluetoothMicCheckBox.isChecked());
		editor.putBoolean("stop_by_ijoudesu", stopByIjoudesuCheckBox.isChecked());
		editor.putBoolean("black_background", blackBackgroundCheckBox.isChecked());
		editor.putBoolean("show_lating_reading", showingLatingReadingCheckBox.isChecked());
		editor.putBoolean("keep_filler_token", keepFillerTokenCheckBox.isChecked());
		editor.putBoolean("speaker_detection", speakerDetectionCheckBox.isChecked());
		editor.putBoolean("auto_return_with_period", autoReturnWithPeriodCheckBox.isChecked());
		editor.putBoolean("remove_dots", removeDotsCheckBox.isChecked());
		editor.putBoolean("auto_restart_when_interrupted", autoRestartWhenInterruptedCheckBox.isChecked());
		editor.putBoolean("vibrate_new_utterance", vibrateWhenNewUtteranceCheckBox.isChecked());
		editor.putBoolean("vibrate_when_detect_words", vibrateWhenDetectWordsCheckBox.isChecked());
		editor.putString("target_words", targetWordsEditText.getText().toString());
		editor.putString("target_words", targetWordsEditText.getText().toString());
		// This reverses the offset applied in onCreate: progress 10 becomes the string "20" and is
		// parsed to 20.0f.
		editor.putFloat("font_size", Float.parseFloat(String.valueOf(fontSizeSeekBar.getProgress() + 10)));
		editor.putBoolean("camera_layer", cameraLayerCheckBox.isChecked());
		editor.putBoolean("full_screen_mode", fullScreenModeCheckBox.isChecked());
        editor.putBoolean("bottom_display_area", bottomDisplayAreaCheckBox.isChecked());

		RadioGroup radioGroup = findViewById(R.id.selectJapaneseATRadioGroup);
		int checkedRadioId = radioGroup.getCheckedRadioButtonId();
		// Only Radio1 stores true; Radio0, or no selection (-1), stores false.
		editor.putBoolean("isUsingGoogleAT", checkedRadioId == R.id.selectJapaneseATRadio1);

		radioGroup = findViewById(R.id.selectFontRadioGroup);
		checkedRadioId = radioGroup.getCheckedRadioButtonId();
		// If neither button is checked, the key is not written and keeps its previous value.
		if (checkedRadioId == R.id.selectFontRadio0) {
			editor.putInt("selectedFontIndex", 0);
		} else if (checkedRadioId == R.id.selectFontRadio1) {
			editor.putInt("selectedFontIndex", 1);
		}
		radioGroup = findViewById(R.id.selectFontStyleRadioGroup);
		checkedRadioId = radioGroup.getCheckedRadioButtonId();
		if (checkedRadioId == R.id.selectFontStyleRadio0) {
			editor.putInt("selectedFontStyleIndex", 0);
		} else if (checkedRadioId == R.id.selectFontStyleRadio1) {
			editor.putInt("selectedFontStyleIndex", 1);
		}
		// commit writes everything staged above in one synchronous step.
		editor.commit();
	}

	/**
	 * Moves the speech rate bar to progress 50.
	 */
	public void onClickSpeechRateResetButton(View v) {
		SeekBar seekBar = findViewById(R.id.speechRateSeekBar);
		seekBar.setProgress(50);
	}

	/**
	 * Moves the speech pitch bar to progress 50.
	 */
	public void onClickSpeechPitchResetButton(View v) {
		SeekBar seekBar = findViewById(R.id.speechPitchSeekBar);
		seekBar.setProgress(50);
	}

	/**
	 * After the user confirms, reads the meetingId from the JSON stored under "diarization" and
	 * sends a DELETE request to the speakers path for that meeting.
	 */
	public void onClickResetDetectionDataButton(View v) {
		SRLUtils.showSimpleYesNoAlert(getString(R.string.message_reset_detection_data), this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String json = _preferences.getString("diarization", "");
				SRLJSONObject diarization = new SRLJSONObject(json);
				String meetingId = diarization.getString("meetingId");
				// With no stored meeting, nothing is sent and the progress alert is never shown.
				if (meetingId == null || meetingId.equals("")) {
					return;
				}
				// The meetingId is inserted into the path as it is, with no escaping.
				String path = String.format("https://acp-udtalk.peldato.com/diarization/v1/meeting/%s/speakers", meetingId);
				// The alert is shown before the request and dismissed in onCompletion.
				final AlertDialog alert = MainActivity.getActivityAlert(TalkSettingsActivity.this);
				alert.show();
				// The task delivers its response as a list of string maps. onPostExecute runs on
				// the UI thread, which lets onCompletion dismiss the alert there.
				WebApiAsyncTask task = new WebApiAsyncTask(path, null, null) {
					@Override
					protected void onPostExecute(ArrayList<HashMap<String, String>> list) {
						if (list.size() == 0) {
							return;
						}
						// Only the first map is used; its "parameters" entry holds the JSON body
						// that onCompletion parses.
						HashMap<String, String> map = list.get(0);
						onCompletion(map);
					}
					void onCompletion(HashMap<String, String> map) {
						if (map != null) {
							SRLJSONObject response = new SRLJSONObject(map.get("parameters"));
							response.has("resultCode");
						}
						// The alert is dismissed whether or not a map was passed in.
						alert.dismiss();
					}
				};
				// The method must be set before executeOnExecutor, because that call starts the
				// request.
				task.httpMethod = "DELETE";
				// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
				// queuing behind them on the default serial executor. The empty array supplies no
				// extra parameters.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri.Builder[]{});
			}
		}, null);
	}

	public void onClickSelectAudioInputDeviceItem(View view) {
		Intent intent = new Intent(this, SelectAudioInputDeviceActivity.class);
		// The menu item id doubles as the request code, so any result comes back tagged with
		// R.id.action_translate_settings.
		startActivityForResult(intent, R.id.action_translate_settings);
	}
}
