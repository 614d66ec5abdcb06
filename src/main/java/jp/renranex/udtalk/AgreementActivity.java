/*
 * First-run license agreement screen that neither the back key nor the home icon can leave. The
 * start button stores license_agreement = true and opens initial settings; when that screen
 * returns, whatever its result, this one finishes. A second button shows the license page in
 * LicenseActivity.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class AgreementActivity extends Activity {
    UDTPreferences _preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_agreement);

        _preferences = new UDTPreferences(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // up ナビゲーションが有効でないので、アイコンをタップさせないようにする
            case android.R.id.home:
                // Returning false for home and true for everything else consumes every menu
                // selection without acting on it.
                return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallowing the back key keeps the user here until they press start.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStartButtonClick(View v) {
        // 使用許諾後の初期設定画面に遷移する

        // 使用許諾をした事を保存
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        // The agreement is recorded before moving on, so it stays saved even if initial settings
        // are not completed.
        editor.putBoolean("license_agreement", true);
        editor.commit();

        // 初期設定画面へ
        Intent intent = new Intent(this, InitialSettingsActivity.class);
        startActivityForResult(intent, R.layout.activity_initial_settings);
    }

    public void onLicenseButtonClick(View v) {
        // ライセンス画面に遷移する
        Intent intent = new Intent(this, LicenseActivity.class);
        intent.putExtra("URL", "https://service.example/license.html");
        startActivityForResult(intent, R.layout.activity_license);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.layout.activity_initial_settings) {
            // 設定完了
            // 閉じる
            finish();
        }
    }
}
