/*
 * Shows three keyboard switches backed by the default SharedPreferences. onCreate reads each flag
 * into its switch, and onPause writes all three back, so changes are saved on any exit from the
 * screen. Each key string appears in both methods, and the two must match for a saved value to be
 * read back.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

public class KeyboardDetailSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_detail_settings);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Switch  insertReturnSwitch = findViewById(R.id.insertReturnSwitch);
        Switch  removeDotsSwitch = findViewById(R.id.removeDotsSwitch);
        Switch  enablePushToTalkSwitch = findViewById(R.id.enablePushToTalkSwitch);

        // Each switch is off when its key has never been stored.
        insertReturnSwitch.setChecked(sp.getBoolean("kb_auto_return_with_period", false));
        removeDotsSwitch.setChecked(sp.getBoolean("kb_remove_dots", false));
        enablePushToTalkSwitch.setChecked(sp.getBoolean("is_push_to_talk_enabled", false));

        getActionBar().setDisplayHomeAsUpEnabled(true);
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

        Switch  insertReturnSwitch = findViewById(R.id.insertReturnSwitch);
        Switch  removeDotsSwitch = findViewById(R.id.removeDotsSwitch);
        Switch  enablePushToTalkSwitch = findViewById(R.id.enablePushToTalkSwitch);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("kb_auto_return_with_period",insertReturnSwitch.isChecked());
        editor.putBoolean("kb_remove_dots",removeDotsSwitch.isChecked());
        editor.putBoolean("is_push_to_talk_enabled",enablePushToTalkSwitch.isChecked());
        // apply updates the in-memory values at once and writes them to disk in the background, so
        // onPause does not wait for the write.
        editor.apply();
    }
}
