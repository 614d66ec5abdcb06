/*
 * First-run screen that stores the user's name and shows the chosen language, then asks for
 * runtime permissions and closes. The language button opens SelectLanguageActivity for the
 * "usersLocaleIdentifier" key, and onActivityResult refreshes the label from
 * getUsersLocaleIdentifier. The start button commits the name and requests camera, storage and
 * audio permissions. The activity finishes in the permission callback, so the screen closes only
 * after the request is answered. Back and home are both suppressed.
 */
package jp.renranex.udtalk;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

public class InitialSettingsActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    UDTPreferences _preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_settings);
        _preferences = new UDTPreferences(this);



        EditText nameEditText = findViewById(R.id.nameEditText);
        CheckBox serverModeCheckBox = findViewById(R.id.serverModeCheckBox);

        // Defaults to Build.USER when no name has been stored.
        nameEditText.setText(_preferences.getString("name", Build.USER));


        Button selectUsersLanguageButton = findViewById(R.id.selectUsersLanguageButton);

        String  identifier = getUsersLocaleIdentifier();
        Locale locale = MainActivity.createLocale(identifier);
        // The name is rendered in the locale itself, so each language appears under its own name.
        selectUsersLanguageButton.setText(locale.getDisplayName(MainActivity.createLocale(identifier)));


        //Android 5.1以前であればパーミッション説明UI（メッセージ）非表示
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView tv = findViewById(R.id.permissionMessageTextView);
            tv.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Returns false for home, so it is not handled and does not close the screen; every other
        // item is reported as handled.
        return id != android.R.id.home;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns without calling super, so the superclass's default back handling is skipped.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }



    public void onClickSelectUsersLanguage(View view) {
        Intent intent = new Intent(this, SelectLanguageActivity.class);
        intent.putExtra("preferenceKey","usersLocaleIdentifier");
        intent.putExtra("defaultSelection","-");
        intent.putExtra("defaultName",getString(R.string.title_default));
        startActivityForResult(intent, R.layout.activity_select_language);
    }

    public void onStartButtonClick(View view) {

        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        EditText    nameEditText = findViewById(R.id.nameEditText);
        editor.putString("name", String.valueOf(nameEditText.getText()));
        editor.commit();

        editor.commit();


        // Request code 0 is not checked in the callback.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0 );

    }

    @Override // ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes for any request code and any grant result, including denials.
        finish();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This matches the request code used in onClickSelectUsersLanguage. The result code is
        // ignored, so the label is refreshed even after a cancel.
        if(requestCode == R.layout.activity_select_language) {
            Button selectUsersLanguageButton = findViewById(R.id.selectUsersLanguageButton);
            String identifier = getUsersLocaleIdentifier();
            Locale locale = MainActivity.createLocale(identifier);
            selectUsersLanguageButton.setText(locale.getDisplayName(MainActivity.createLocale(identifier)));
        }
    }

}
