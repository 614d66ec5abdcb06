package jp.renranex.udtalk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

/**
 * How the voice keyboard formats what it types: a line break after each period and the removal
 * of dots, in the same default SharedPreferences as the other keyboard screens.
 */
public class KeyboardFormatSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_format_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ((Switch) findViewById(R.id.insertReturnSwitch)).setChecked(sp.getBoolean("kb_auto_return_with_period", false));
        ((Switch) findViewById(R.id.removeDotsSwitch)).setChecked(sp.getBoolean("kb_remove_dots", false));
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
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("kb_auto_return_with_period", ((Switch) findViewById(R.id.insertReturnSwitch)).isChecked());
        editor.putBoolean("kb_remove_dots", ((Switch) findViewById(R.id.removeDotsSwitch)).isChecked());
        editor.apply();
    }
}
