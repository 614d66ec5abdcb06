/*
 * Settings screen backed by UDTPreferences: onCreate loads the checkboxes and the swipe switch,
 * onResume reloads the log auto-deletion choice and the business login name, and onPause writes
 * all of them back in one commit. View click handlers open other activities, using layout resource
 * ids as request codes; onActivityResult handles only the image request. The user's icon is kept
 * as icon.jpg in the app's files directory. savePicture writes it and uploads it,
 * onClickClearPicture deletes it and asks the server to delete it, and updatePicture redraws the
 * icon from that file.
 */
package jp.renranex.udtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.renranex.udtalk.adapter.UtteranceAdapter;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;
import jp.renranex.utils.UDTServiceClient;

public class SettingActivity extends BaseActivity {
    UDTPreferences _preferences;
    // 画像を取得する際に使う識別用コード
    final int REQUEST_GET_IMAGE = 1000;
    private final Handler _handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the action bar shows no items, but the up
        // button still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        _preferences = new UDTPreferences(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        CheckBox ngWordsCheckBox = findViewById(R.id.ngWordsEnabledCheckBox);
        CheckBox serverModeCheckBox = findViewById(R.id.serverModeCheckBox);

        ngWordsCheckBox.setChecked(_preferences.getBoolean("ng_words_enabled", true));
        serverModeCheckBox.setChecked(_preferences.getBoolean("server_mode", false));

        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // バージョン
        ((TextView)findViewById(R.id.versionTextView)).setText(getVersionName(this));

        //　モード名のスワイプ切り替えを有効にするSwitch
        Switch changeModeNameSwipingSwitch = findViewById(R.id.enableChangeModeNameSwipingSwitch);
        changeModeNameSwipingSwitch.setChecked(_preferences.getBoolean("change_mode_name_swiping", false));

        updatePicture();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so coming back from the login screen shows the current account
        // name, or nothing when logged out.
        TextView businessLoginAccountTextView = findViewById(R.id.businessLoginAccountTextView);
        SRLJSONObject currentBusinessLoginInfo = getCurrentBusinessLoginInfo();
        if (currentBusinessLoginInfo != null) {
            businessLoginAccountTextView.setText( currentBusinessLoginInfo.getString("name"));
        } else {
            businessLoginAccountTextView.setText("");
        }

        // 再読み込み
        RadioGroup rg = findViewById(R.id.logAutoDeletionModeRadioGroup);
        int mode = _preferences.getInt("log_auto_deletion_mode", 0);
        // Stored modes 0 to 3 map to the four radio buttons; any other value leaves the group as
        // it is.
        switch (mode) {
            case 0:
                rg.check(R.id.logAutoDeletionModeRadio0);
                break;
            case 1:
                rg.check(R.id.logAutoDeletionModeRadio1);
                break;
            case 2:
                rg.check(R.id.logAutoDeletionModeRadio2);
                break;
            case 3:
                rg.check(R.id.logAutoDeletionModeRadio3);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        CheckBox ngWordsCheckBox = findViewById(R.id.ngWordsEnabledCheckBox);
        CheckBox serverModeCheckBox = findViewById(R.id.serverModeCheckBox);

        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        editor.putBoolean("ng_words_enabled", ngWordsCheckBox.isChecked());
        editor.putBoolean("server_mode", serverModeCheckBox.isChecked());

        // ログ自動削除機能
        RadioGroup rg = findViewById(R.id.logAutoDeletionModeRadioGroup);
        int checkedId = rg.getCheckedRadioButtonId();

        // If no button is checked, nothing is written and the stored mode stays as it was.
        if (checkedId == R.id.logAutoDeletionModeRadio0) {
            editor.putInt("log_auto_deletion_mode", 0);
        } else if (checkedId == R.id.logAutoDeletionModeRadio1) {
            editor.putInt("log_auto_deletion_mode", 1);
        } else if (checkedId == R.id.logAutoDeletionModeRadio2) {
            editor.putInt("log_auto_deletion_mode", 2);
        } else if (checkedId == R.id.logAutoDeletionModeRadio3) {
            editor.putInt("log_auto_deletion_mode", 3);
        }

        // モード名のスワイプ切り替えを有効にするSwitch
        Switch enableChangeModeNameSwipingSwitch = findViewById(R.id.enableChangeModeNameSwipingSwitch);
        editor.putBoolean("change_mode_name_swiping", enableChangeModeNameSwipingSwitch.isChecked());

        // All settings from this screen are stored in this single commit.
        editor.commit();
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


    public void onClickLicenseButton(View view) {
        Intent nextIntent = new Intent(this, LicenseActivity.class);
        nextIntent.putExtra("URL", "https://app.example/license.html");
        // The layout resource id is used as the request code.
        startActivityForResult(nextIntent, R.layout.activity_license);
    }

    public void onClickSelectUsersLanguage(View view) {
        Intent nextIntent = new Intent(this, SelectLanguageActivity.class);
        // SelectLanguageActivity saves the pick under "usersLocaleIdentifier". The "-" entry is
        // the preselected default and is labelled with title_default.
        nextIntent.putExtra("preferenceKey", "usersLocaleIdentifier");  // SharedPreferencesに格納する際のキー
        nextIntent.putExtra("defaultSelection","-");                    // 初期選択項目
        nextIntent.putExtra("defaultName", getString(R.string.title_default));  // 初期選択項目に付ける名前
        startActivityForResult(nextIntent, R.layout.activity_select_language);
    }

    public void onClickBusinessLoginButton(View view) {
        Intent nextIntent = new Intent(this, BusinessLoginActivity.class);
        startActivityForResult(nextIntent, R.layout.activity_business_login);
    }

    public void onClickWordsRegisterAccountButton(View view) {
        SRLJSONObject currentBusinessLoginInfo = getCurrentBusinessLoginInfo();
        // When an account is already set, only an alert is shown and the registration screen is
        // not opened.
        if ( currentBusinessLoginInfo != null ){
            SRLUtils.showSimpleAlert(getString(R.string.message_account_already_input), this);
        } else {
            Intent nextIntent = new Intent(this, WordsRegisterAccountActivity.class);
            startActivityForResult(nextIntent, R.layout.activity_words_register_account);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {


            case REQUEST_GET_IMAGE:
                // Any exception while saving or redrawing is caught and ignored, so a cancelled
                // pick with null data leaves the icon as it was.
                Log.d("REQUEST_GET_IMAGE", String.valueOf(data));
                try {

                    // 画像を保存する
                    // A camera returns no uri, only a small picture in the "data" extra.
                    Uri resultUri = data.getData();
                    // The "data" extra is used only when there is no uri, which savePicture
                    // checks.
                    savePicture(resultUri, data.getParcelableExtra("data"));

                    // ImageViewに画像をセット
                    updatePicture();

                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * Returns the installed versionName, or "" when the package is not found.
     */
    public static String getVersionName(Context context) {	 PackageManager packageManager = context.getPackageManager();
        String packageName = "";	 try {	 PackageInfo packageInfo = packageManager.getPackageInfo(context	 .getPackageName(), 0);
            packageName = packageInfo.versionName;	 } catch (PackageManager.NameNotFoundException e) {	 e.printStackTrace();
            }	 return packageName;	 }


    public void onClickPictureButton(View view) {

        // ギャラリーからデータを取ってくる
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The chooser lists image pickers, with the camera capture intent added as an extra
        // choice. Both come back under REQUEST_GET_IMAGE.
        galleryIntent.setType("image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 選択肢のインテントの生成
        Intent chooser = Intent.createChooser(galleryIntent, getString(R.string.message_choose_picture));

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

        startActivityForResult(chooser, REQUEST_GET_IMAGE); // アプリに戻った時にリクエストを特定できるようにする
    }


    public void onClickClearPicture(View view) {

        //画像データを削除
        String path = getFilesDir().getPath() + "/icon.jpg";  //ファイル名
        // The result of delete is ignored; a missing file gives the same blank icon.
        File file = new File(path);
        file.delete();

        // 画面の表示を更新する
        updatePicture();

        // 変更をフラグに記録
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        // Records that the picture changed; savePicture does not set this flag.
        editor.putBoolean("user_pict_modified", true);
        editor.commit();

        // サーバーから、写真を削除する
        String usersIdentifier = MainActivity.getSharingUserId();

        // The progress alert stays up until the server call completes, whether or not it succeeds.
        AlertDialog alert = MainActivity.getActivityAlert(this);
        alert.show();

        UDTServiceClient.getSharedInstance().pullDeletePict(usersIdentifier, new UDTServiceClient.UDTServiceClientDelegate() {
            @Override
            public void onCompletion(Boolean isSuccess, SRLJSONObject json, Integer statusCode) {
                alert.hide();
            }
        });
    }

    /**
     * 写真を保存する。
     * @param uri 写真のuri, or null for a camera's picture
     * @param cameraPicture the small picture a camera returns in place of a uri
     */
    Boolean savePicture(Uri uri, Bitmap cameraPicture) {
        try {
            // With a null uri no stream is opened and the camera's bitmap is used as it is.
            InputStream in = uri != null ? getApplicationContext().getContentResolver().openInputStream(uri) : null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 4 decodes at a quarter of the width and height, e.g. 4000x3000
            // becomes 1000x750. It applies only to the uri path.
            options.inSampleSize = 4; // 4分の1のサイズで取り込む
            Bitmap selectedImage = in != null ? BitmapFactory.decodeStream(in, null, options) : cameraPicture;
            if (in != null) {
                in.close();
            }
            // A picture that does not decode leaves the previous icon.jpg as it is.
            if (selectedImage == null) {
                return false;
            }

            // 選択した写真をアプリの内部ストレージに保存
            String path = getFilesDir().getPath() + "/icon.jpg";  //ファイル名
            File file = new File(path);
            // Overwrites icon.jpg at JPEG quality 100; try-with-resources closes the stream even
            // when compress fails.
            try (FileOutputStream picture = new FileOutputStream(file)) {
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, picture);
            }

            // サーバーへ写真を投げる
            String usersIdentifier = MainActivity.getSharingUserId();
            // The upload starts only after the local file is written, and its result is ignored.
            UDTServiceClient.getSharedInstance().pushUploadPict(usersIdentifier, null, selectedImage, new UDTServiceClient.UDTServiceClientDelegate() {
                @Override
                public void onCompletion(Boolean isSuccess, SRLJSONObject json, Integer statusCode) {
                }
            });


        } catch (Exception e) {
            // Any failure returns false and skips the upload.
            return false;
        }

        return true;
    }

    /**
     * 写真の描画をアップデートする。
     */
    void updatePicture() {

        // 読み込み
        Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir().getPath() + "/icon.jpg");
        // decodeFile gives null when icon.jpg is missing, which clears the view. Otherwise the
        // image is rounded with half its width as the radius argument before it is shown.
        if (bitmap != null) {
            // 角丸
            bitmap = UtteranceAdapter.getRoundedCornerBitmap(bitmap, Color.WHITE, bitmap.getWidth()/2);
            //　読み込んだ写真をImageViewに表示
            ((ImageView) findViewById(R.id.iconImageView)).setImageBitmap(bitmap);
        } else {
            ((ImageView) findViewById(R.id.iconImageView)).setImageBitmap(null);
        }
    }

}
