/*
 * Lets the user view and change caption-sending settings kept in UDTPreferences. onCreate copies
 * each stored value into its widget, and onPause reads the widgets back and saves them, so edits
 * are kept whenever the screen pauses, including after finish from the home button. Both text
 * fields are normalized before saving. The subtitle content radio group maps to an integer mode of
 * 0 or 1. The two clear handlers only empty a field, and the change reaches storage at the next
 * onPause.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

public class CCServiceSettingActivity extends Activity {

    /**
     * Created in onCreate and reused by onPause, so onPause depends on onCreate having run first.
     */
    UDTPreferences _preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccservice_setting);
        _preferences = new UDTPreferences(this);




        getActionBar().setDisplayHomeAsUpEnabled(true);

        CheckBox    enableSendingClosedCaptionCheckBox = findViewById(R.id.enableSendingClosedCaptionCheckBox);
        EditText    apiTokenEditText = findViewById(R.id.apiTokenEditText);
        EditText    youtubeCCURLEditText = findViewById(R.id.youtubeCCURLEditText);
        CheckBox    sendNameCheckBox = findViewById(R.id.sendNameCheckBox);
        CheckBox    sendUtteranceCreatedCheckBox = findViewById(R.id.sendUtteranceCreatedCheckBox);
        CheckBox    sendEditedResultsCheckBox = findViewById(R.id.sendEditedResultsCheckBox);
        RadioGroup  selectSubtilteContentRadioGroup = findViewById(R.id.selectSubtilteContentRadioGroup);
        // These are the defaults when a key has never been saved: every checkbox is unchecked and
        // both text fields are empty, so a first launch shows an all-off screen.
        enableSendingClosedCaptionCheckBox.setChecked(_preferences.getBoolean("enable_sending_closed_caption", false));
        apiTokenEditText.setText(_preferences.getString("cc_service_zoom", ""));
        youtubeCCURLEditText.setText(_preferences.getString("cc_service_youtube", ""));
        sendNameCheckBox.setChecked(_preferences.getBoolean("send_speaker_name", false));
        sendUtteranceCreatedCheckBox.setChecked(_preferences.getBoolean("send_utterance_created", false));
        sendEditedResultsCheckBox.setChecked(_preferences.getBoolean("send_edited_results", false));

        // A stored 0 selects the first radio button and 1 the second. Any other value matches no
        // case and leaves the group as the layout defines it.
        int subtitleContentMode = _preferences.getInt("cc_service_content_mode", 0);
        switch(subtitleContentMode)
        {
            case 1: {
                selectSubtilteContentRadioGroup.check(R.id.selectSubtilteContentRadio02);
                break;
            }
            case 0: {
                selectSubtilteContentRadioGroup.check(R.id.selectSubtilteContentRadio01);
                break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* 終了時に設定を保存 */
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();

        CheckBox    enableSendingClosedCaptionCheckBox = findViewById(R.id.enableSendingClosedCaptionCheckBox);
        EditText    apiTokenEditText = findViewById(R.id.apiTokenEditText);
        EditText    youtubeCCURLEditText = findViewById(R.id.youtubeCCURLEditText);
        CheckBox    sendNameCheckBox = findViewById(R.id.sendNameCheckBox);
        CheckBox    sendUtteranceCreatedCheckBox = findViewById(R.id.sendUtteranceCreatedCheckBox);
        CheckBox    sendEditedResultsCheckBox = findViewById(R.id.sendEditedResultsCheckBox);
        RadioGroup  selectSubtilteContentRadioGroup = findViewById(R.id.selectSubtilteContentRadioGroup);


        editor.putBoolean("enable_sending_closed_caption", enableSendingClosedCaptionCheckBox.isChecked());

        String apiTokenString = apiTokenEditText.getText().toString();
        String youtubeURLString = youtubeCCURLEditText.getText().toString();


        // The API token goes through the same normalization as the URL, so spaces and line breaks
        // inside a pasted token are removed too. For example, " ab c\n" is stored as "abc".
        editor.putString("cc_service_zoom", normalizeURL(apiTokenString));

        editor.putString("cc_service_youtube", normalizeURL(youtubeURLString));


        editor.putBoolean("send_speaker_name", sendNameCheckBox.isChecked());
        editor.putBoolean("send_utterance_created", sendUtteranceCreatedCheckBox.isChecked());

        editor.putBoolean("send_edited_results",sendEditedResultsCheckBox.isChecked());

        // If no radio button is checked, neither branch runs and the previously stored mode stays
        // as it was.
        if(selectSubtilteContentRadioGroup.getCheckedRadioButtonId() == R.id.selectSubtilteContentRadio01)
        {
            editor.putInt("cc_service_content_mode",0);
        }else if(selectSubtilteContentRadioGroup.getCheckedRadioButtonId() == R.id.selectSubtilteContentRadio02)
        {
            editor.putInt("cc_service_content_mode",1);
        }


        // All the puts above are applied together by this single commit at the end.
        editor.commit();
    }

    /**
     * Trims surrounding whitespace, then removes every newline, carriage return and ASCII space
     * anywhere in the string; tabs and full-width spaces in the middle are kept. For example, "  x
     * y\r\n" becomes "xy". The patterns contain no regex metacharacters, so replaceAll removes
     * them literally.
     */
    String normalizeURL(String url)
    {
        url = url.trim();
        url = url.replaceAll("\n","");
        url = url.replaceAll("\r","");
        url = url.replaceAll(" ","");
        return url;
    }

    /**
     * Empties only the token field; the stored value changes at the next onPause.
     */
    public void onClickClearButton(View view) {

        EditText apiTokenEditText = findViewById(R.id.apiTokenEditText);

        apiTokenEditText.setText("");
    }

    public void onClickClearYouTubeCCURLButton(View view) {

        EditText youtubeCCURLEditText = findViewById(R.id.youtubeCCURLEditText);
        youtubeCCURLEditText.setText("");
    }
}
