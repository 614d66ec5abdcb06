/*
 * Starts and stops sharing of one talk, shows its QR code, and offers invitations, link sharing
 * and web publishing. onCreate restores the mode radio groups from preferences. It then either
 * shows a talk passed in through the sharingTalkInfo extra as read-only, or looks up this talk's
 * entry in MainActivity's sharing dictionary by the name extra. Starting goes through
 * preStartSharing and startSharing, which open the talk on the service and pass the reply to
 * drawQrcodeFromSharingTalkInfo. That method adds the mode flags, encrypts the info into
 * _encodedToken, renders the QR bitmap and stores the info. Link, mail and image sharing read
 * _encodedToken and _qrcodeBitmap; web publishing is handed to InternalAction.
 */
package jp.renranex.udtalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import jp.renranex.utils.Crypto;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;
import jp.renranex.utils.UDTServiceClient;

public class SharingActivity extends BaseActivity {

    /**
     * Key into MainActivity's sharing dictionary, taken from the name extra.
     */
    String _name;
    /**
     * Talk title, taken from the title extra or from userName in the passed-in info;
     * getNormalizedTalkTitle trims it for display and file names.
     */
    String _title;
    /**
     * URL-encoded encrypted token for the current sharing info. It is null before a QR code is
     * drawn, after sharing stops, or when encryption failed; the invite and text getters return
     * early while it is null.
     */
    String _encodedToken;
    /**
     * Bitmap last drawn from the token; shareForQRCode writes it to a file.
     */
    Bitmap _qrcodeBitmap;
    /**
     * Read from intent extras in onCreate; either one being true hides the sharing button.
     */
    Boolean _autoStartSharing;
    Boolean _isSharingAutoStarted;
    UDTPreferences _preferences;
    /**
     * Created together with the activity, so it posts onto the thread that built the activity;
     * startSharing uses it to run pushOpenTalk after pushInitialize succeeds.
     */
    private final Handler _handler = new Handler();

    // region Delegate

    public interface SharingActivityDelegate {
        // ユーザが共有を開始したとき
        void onStartSharing();
        // 共有を停止したとき
        void onStopSharing();
        // 共有の公開ステータスが変化したとき
        void onChangeWebPublishingStatus();
    }

    // enddelegate

    public static SharingActivityDelegate sharingActivityDelegate;

    // region Init

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Preferences must exist before the radio groups are restored, and the
        // listeners are attached after the restoring checks so those first checks do not write
        // back to preferences.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        _preferences = new UDTPreferences(this);

        // スクリーンロックを無効にする
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 戻るボタンを表示する
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Button sharingButton = findViewById(R.id.sharingButton);
        RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);
        TextView limitMessageTextView = findViewById(R.id.limitMessageTextView);
        TextView notifyTextView = findViewById(R.id.notifyTextView);

        // コントロールをUDTPreferencesの値に設定する
        sharingModeRadioGroup.check(_preferences.getInt("sharingModeRadioGroupCheckedId", R.id.allowSpeechRadioButton));
        TextView speakingModeLabel = findViewById(R.id.speakingModeLabel);
        RadioGroup speakingModeRadioGroup = findViewById(R.id.speakingModeRadioGroup);
        if (_preferences.getBoolean("allowInterruption", false)) {
            speakingModeRadioGroup.check(R.id.multiModeRadioButton);
        }
        else {
            speakingModeRadioGroup.check(R.id.singleModeRadioButton);
        }
        // 共有のシングル／マルチモードチェックボックスの変化時処理
        speakingModeRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            SRLJSONObject currentSharingTalkInfo = MainActivity.getFromSharingTalkNameDictionary(_name);
            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
            preferencesEditor.putBoolean("allowInterruption", id == R.id.multiModeRadioButton);
            preferencesEditor.commit();
            if (currentSharingTalkInfo != null) {
                _updateQRCode();
            }
        } );
        // 共有のモードラジオボタン変化時処理
        sharingModeRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            SRLJSONObject currentSharingTalkInfo = MainActivity.getFromSharingTalkNameDictionary(_name);
            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
            preferencesEditor.putInt("sharingModeRadioGroupCheckedId", id);
            preferencesEditor.commit();
            if (id == R.id.allowSpeechRadioButton) {
                speakingModeRadioGroup.setVisibility(View.VISIBLE);
                speakingModeLabel.setVisibility(View.VISIBLE);
            }
            else {
                speakingModeRadioGroup.setVisibility(View.INVISIBLE);
                speakingModeLabel.setVisibility(View.INVISIBLE);
            }
            if (currentSharingTalkInfo != null) {
                _updateQRCode();
            }
        } );
        // The enabled state follows the restored mode; later mode changes adjust visibility only,
        // through the listener above.
        speakingModeRadioGroup.setEnabled(sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.allowSpeechRadioButton);

        // パラメタと画面の表示設定
        _name = getIntent().getStringExtra("name");
        SRLJSONObject currentSharingTalkInfo = null;
        // 最初から共有が開始されている会話を開いた場合？
        String alreadySharingTalkInfo = getIntent().getStringExtra("sharingTalkInfo");
        // A passed-in info means a talk that is already joined. It is shown without its b2b entry,
        // the start button is hidden, and its modes cannot be changed here.
        if (alreadySharingTalkInfo != null) {
            // b2bの情報は除く
            currentSharingTalkInfo = new SRLJSONObject(alreadySharingTalkInfo);
            currentSharingTalkInfo.remove("b2b");
            // 表示メッセージを他ユーザが編集中の表記にする
            notifyTextView.setText(R.string.notify_already_join_talk);
            sharingButton.setVisibility(View.INVISIBLE);
            // 読み取り専用の場合、共有モードを非表示にする
            if (currentSharingTalkInfo.getInt("readOnly") == 1) {
                sharingModeRadioGroup.setVisibility(View.INVISIBLE);
            }
            limitMessageTextView.setVisibility(View.INVISIBLE);
            // QRコード／共有URL生成時に設定されるキー"00"の値をそのまま、SpeakingModeRadioGroupの表示状態に反映する。
            if (currentSharingTalkInfo.getInt("00") == 1) {
                speakingModeRadioGroup.check(R.id.multiModeRadioButton);
            }
            else {
                speakingModeRadioGroup.check(R.id.singleModeRadioButton);
            }
            // The speaking options stay hidden for a passed-in talk, even though the checks above
            // still mirror its 00 value.
            speakingModeRadioGroup.setVisibility(View.INVISIBLE);
            speakingModeLabel.setVisibility(View.INVISIBLE);
            _title = currentSharingTalkInfo.getString("userName");
        } else {
            // Otherwise this is the user's own talk; a null lookup means sharing has not started
            // yet.
            currentSharingTalkInfo = MainActivity.getFromSharingTalkNameDictionary(_name);
            limitMessageTextView.setVisibility(View.INVISIBLE);
            // The limit note is shown only for non-free sharing, and only while the sharing button
            // is hidden.
            if (! MainActivity.isFreeTalkSharing(this)) {
                if (sharingButton.getVisibility() == View.INVISIBLE) {
                    limitMessageTextView.setVisibility(View.VISIBLE);
                }
            }
            _title = getIntent().getStringExtra("title");
        }
        // For an existing share, the QR code is redrawn with the current radio state and the
        // button switches to its stop caption.
        if (currentSharingTalkInfo != null) {
            drawQrcodeFromSharingTalkInfo(currentSharingTalkInfo);
            sharingButton.setText(R.string.button_caption_stop_sharing);
        }
        _autoStartSharing = getIntent().getBooleanExtra("autoStartSharing", false);
        _isSharingAutoStarted = getIntent().getBooleanExtra("isSharingAutoStarted", false);
        // Auto start calls startSharing directly and skips preStartSharing, so no iVox question
        // appears and the stored sharing_ivox_enabled value applies.
        if (_autoStartSharing) {
            startSharing();
        }
        if (_autoStartSharing || _isSharingAutoStarted) {
            sharingButton.setVisibility(View.INVISIBLE);
        }
        if (currentSharingTalkInfo != null) {
            updateWebOpenButtonCaption(currentSharingTalkInfo.getString("talkId"));
        }
        // A default passcode is created only once: a SecureRandom value below 100000000, padded to
        // 8 digits. For example, 4821 gives 00004821, so the default always passes the 8-character
        // check.
        if (_preferences.getString("DefaultPasscode", "").equals("")) {
            Random rand = new SecureRandom();
            String initialPasscode = String.format("%08d", rand.nextInt(100000000));
            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
            preferencesEditor.putString("DefaultPasscode", initialPasscode);
            preferencesEditor.commit();
        }
    }

    // endregion

    // region Sharing

    void _updateQRCode() {
        // Redraws from the dictionary entry when there is one. Otherwise it rebuilds from the
        // sharingTalkInfo extra without b2b, as onCreate does.
        SRLJSONObject currentSharingTalkInfo =
                MainActivity.getFromSharingTalkNameDictionary(_name);
        if (currentSharingTalkInfo != null) {
            drawQrcodeFromSharingTalkInfo(currentSharingTalkInfo);
        }
        // 保存された共有情報がない場合はIntentで渡された情報を使う
        else {
            String alreadySharingTalkInfo = getIntent().getStringExtra("sharingTalkInfo");
            SRLJSONObject alreadySharingTalkInfoAsDictionary = new SRLJSONObject(alreadySharingTalkInfo);
            alreadySharingTalkInfoAsDictionary.remove("b2b");
            drawQrcodeFromSharingTalkInfo(alreadySharingTalkInfoAsDictionary);
        }
    }

    /**
     * Changes the object it is given, storing the values as strings. readOnly is 0 only for allow
     * speech and editOnly is 1 only for edit only, so the read-only mode gives readOnly 1 and
     * editOnly 0.
     */
    void drawQrcodeFromSharingTalkInfo(SRLJSONObject originalSharingTalkInfo) {

        RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);

        if (sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.allowSpeechRadioButton) {
            originalSharingTalkInfo.put("readOnly", "0");
        }
        else {
            originalSharingTalkInfo.put("readOnly", "1");
        }
        if (sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.editOnlyRadioButton) {
            originalSharingTalkInfo.put("editOnly", "1");
        }
        else {
            originalSharingTalkInfo.put("editOnly", "0");
        }

        // 割り込みモード

        RadioGroup speakingModeRadioGroup = findViewById(R.id.speakingModeRadioGroup);
        // 00 is 1 only when allow speech and multi mode are both selected; for example, read only
        // with multi checked still gives 0.
        Boolean allowInterruption = speakingModeRadioGroup.getCheckedRadioButtonId() == R.id.multiModeRadioButton;
        if (sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.allowSpeechRadioButton) {
            if (allowInterruption) {
                originalSharingTalkInfo.put("00", "1");
            }
            else {
                originalSharingTalkInfo.put("00", "0");
            }
        }
        else {
            originalSharingTalkInfo.put("00", "0");
        }

        // encrypt and generate qrcode

        Bitmap bmp = null;
        // The whole JSON text is encrypted and URL-encoded, then placed in the token query of a
        // share URL that becomes the QR content. Any exception clears _encodedToken and leaves bmp
        // null, so the image view is emptied.
        try {
            String plain = originalSharingTalkInfo.toString();
            _encodedToken = URLEncoder.encode(Crypto.encrypt("udtalk", plain, null), "UTF-8");
            String packedData = String.format("https://share.example?token=%s", _encodedToken);
            bmp = createQRCodeBitmap(packedData);
        } catch (Exception e) {
            _encodedToken = null;
        }
        ImageView imageView = findViewById(R.id.qrcodeImageView);
        imageView.setImageBitmap(bmp);
        _qrcodeBitmap = bmp;

        // Intentで共有情報が渡されていない場合、共有情報を保存する。
        if (getIntent().getStringExtra("sharingTalkInfo") == null) {
            MainActivity.putToSharingTalkNameDictionary(_name, originalSharingTalkInfo.toString(), this);
        }
    }

    /**
     * Renders the text as a QR code requested at 350x350 with medium error correction, turning
     * each set module into a black pixel and every other one into white. Returns null if encoding
     * fails.
     */
    Bitmap createQRCodeBitmap(String packedData) {
        Bitmap bmp = null;
        try {
            BarcodeFormat format = BarcodeFormat.QR_CODE;
            Hashtable hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            QRCodeWriter writer = new QRCodeWriter();
            // The writer may return a size different from the one requested, so the loops use the
            // matrix's own width and height.
            BitMatrix m = writer.encode(packedData, format, 350, 350, hints);
            int width = m.getWidth();
            int height = m.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
        }
        return bmp;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow, enabled in onCreate, closes this screen.
        switch (item.getItemId()) {
            // Android標準のホームボタンを処理する
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the text built from the sharingURL.txt template as plain text.
     */
    public void onClickSendEmailButton(View view) {
        String sharingURL = getSharingURL();
        shareForSimpleLink(sharingURL);
    }

    public void onClickQRCodeImageView(View view) {
        shareForQRCode();
    }

    // 招待ボタンのクリック処理

    public void onClickInviteButton(View view) {
        // There is nothing to invite to until a token exists.
        if (_encodedToken == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.message_invitation_message);
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.alert_button_title_ok),
                (dialog, which) -> {
                    String invitationMessage = editText.getText().toString();
                    if (! invitationMessage.equals("")) {
                        // プッシュ送信
                        String myId = MainActivity.getSharingUserId();
                        // A message that contains the user's own sharing id is refused before
                        // anything is sent.
                        if (invitationMessage.contains(myId)) {
                            String message = getString(R.string.message_can_not_invite_myself);
                            SRLUtils.showSimpleAlert(message, this);
                            return;
                        }
                        String senderName = myId;
                        // The invite carries the same token URL as the QR code, wrapped as JSON
                        // under the URL key.
                        String URLString = String.format("https://share.example?token=%s", _encodedToken);
                        SRLJSONObject msg = new SRLJSONObject();
                        msg.put("URL", URLString);
                        String opt = msg.toString();
                        UDTServiceClient.getSharedInstance().pushInvite(senderName, invitationMessage, opt, (isSuccess, dic, errorCode) -> {
                            // This toast appears whatever the value of isSuccess.
                            Toast toast = Toast.makeText(this, R.string.message_invitation_finished, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CLIP_HORIZONTAL, 0, 0);
                            toast.show();
                        });
                    }
                }
        );
        // AlertDialogのキャンセル処理
        builder.setNegativeButton(getString(R.string.alert_button_title_cancel),
                (dialog, which) -> {
                    dialog.cancel();
                });
        builder.show();
    }

    // Web公開ボタン

    public void onClickWebPulishingButton(View view) {

        // 自分が参加しているtalkの場合、公開できないメッセージを表示する。
        String alreadySharingTalkInfo = getIntent().getStringExtra("sharingTalkInfo");
        // Web publishing is offered only for the user's own talk; a talk opened from the extra is
        // refused.
        if (alreadySharingTalkInfo != null) {
            String message = getString(R.string.message_can_not_web_open_about_this_talk);
            SRLUtils.showSimpleAlert(message, this);
            return;
        }
        // 共有会話から共有情報を取り出す。
        SRLJSONObject dict = MainActivity.getFromSharingTalkNameDictionary(_name);

        // No dictionary entry means sharing has not started, so there is nothing to publish.
        if (dict == null) {
            return;
        }

        String userId = MainActivity.getSharingUserId();
        String talkId = dict.getString("talkId");
        String entryKey = dict.getString("entryKey");
        String webOpenUrl = MainActivity.getWebOpenURLFromTalkId(talkId, this);
        final InternalAction internalAction = new InternalAction(this, userId, talkId, entryKey);

        // With no stored URL, the talk is published first and the action menu then opens with the
        // new URL. Otherwise the menu opens at once with the stored URL.
        if (webOpenUrl == null) {
            this.showInputPasscodeAlert(passcode -> {

                //　nullの場合、キャンセルされているので何もしない。
                if (passcode == null) {
                    return;
                }
                // An empty value means publishing without a passcode. Any other value shorter than
                // 8 characters, such as 1234567, is rejected.
                if (! passcode.isEmpty() && passcode.length() < 8) {
                    String message = getString(R.string.message_passcode_needs_8_digit);
                    SRLUtils.showSimpleAlert(message, this);
                    return;
                }

                UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
                preferencesEditor.putString("DefaultPasscode", passcode);
                preferencesEditor.commit();

                AlertDialog alertDialog = MainActivity.getActivityAlert(this);
                alertDialog.show();

                UDTServiceClient.getSharedInstance().openWebTalk(
                        userId, talkId, entryKey, passcode, false, (isSuccess, dic, errorCode) -> {
                            alertDialog.dismiss();
                            // Success needs both the transport flag and status 1. The returned url
                            // is stored for the talk before the caption and the menu use it.
                            if (isSuccess && dic.getInt("status") == 1) {
                                String url = dic.getString("url");
                                MainActivity.addWebOpenURL(url, talkId, this);
                                updateWebOpenButtonCaption(talkId);
                                internalAction.doAction(url);
                            }
                            else {
                                String message = getString(R.string.message_publishing_to_web_was_failed);
                                SRLUtils.showSimpleAlert(message, this);
                            }
                        });
            });
        }
        else {
            internalAction.doAction(webOpenUrl);
        }
    }

    public interface IInputPasscodeDelegate {
        void onCreatePasscode(String passcode);
    }

    /**
     * Shows a numeric field filled in with the stored default, or with a new random 8-digit value
     * if none is stored. The neutral button reports an empty string (no passcode) and the positive
     * button reports the field text; closing the dialog any other way calls nothing.
     */
    void showInputPasscodeAlert(IInputPasscodeDelegate delegate) {
        final EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.message_set_passcode));
        builder.setView(editText);
        builder.setNeutralButton(getString(R.string.caption_no_passcode),
                (dialog, which) -> {
                    delegate.onCreatePasscode("");
                }
        );
        builder.setPositiveButton(getString(R.string.caption_set_passcode),
                (dialog, which) -> {
                    delegate.onCreatePasscode(editText.getText().toString());
                }
        );
        Random rand = new SecureRandom();
        editText.setText(_preferences.getString("DefaultPasscode", String.format("%08d", rand.nextInt(100000000))));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.show();
    }

    /**
     * The caption and colour follow whether a web URL is stored for the talk: blue publishing when
     * one exists, black otherwise. The static delegate is then notified, so it must be assigned
     * before this runs.
     */
    void updateWebOpenButtonCaption(String talkId) {
        Button publishButton = findViewById(R.id.publishButton);
        if (MainActivity.getWebOpenURLFromTalkId(talkId, this) != null) {
            publishButton.setText(R.string.caption_publishing);
            publishButton.setTextColor(Color.BLUE);
        }
        else {
            publishButton.setText(R.string.caption_not_publishing);
            publishButton.setTextColor(Color.BLACK);
        }
        sharingActivityDelegate.onChangeWebPublishingStatus();
    }

    /**
     * Fills the sharing.txt asset template with the title, the token and the checked mode label,
     * in that order. Returns null when there is no token or on any failure, such as a missing
     * asset or no checked button.
     */
    String getSharingText() {
        if (_encodedToken == null) {
            return null;
        }
        try {
            AssetManager am = getAssets();
            InputStream is = am.open("sharing.txt");
            String template = SRLUtils.readText(is);
            RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);
            int checkID = sharingModeRadioGroup.getCheckedRadioButtonId();
            RadioButton rb = findViewById(checkID);
            return String.format(template, _title, _encodedToken, rb.getText());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like getSharingText but uses sharingURL.txt, with the arguments in the order title,
     * mode label, token.
     */
    String getSharingURL() {
        if (_encodedToken == null) {
            return null;
        }
        try {
            AssetManager am = getAssets();
            InputStream is = am.open("sharingURL.txt");
            String template = SRLUtils.readText(is);
            RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);
            int checkID = sharingModeRadioGroup.getCheckedRadioButtonId();
            RadioButton rb = findViewById(checkID);
            return String.format(template, _title, rb.getText(), _encodedToken);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Acts as a toggle: an existing dictionary entry leads to a stop confirmation, and no entry
     * leads to starting.
     */
    public void onClickSharingButton(View view) {
        // 既に共有を開始しているか？
        SRLJSONObject currentSharingTalkInfo = MainActivity.getFromSharingTalkNameDictionary(_name);
        Button sharingButton = findViewById(R.id.sharingButton);
        ImageView imageView = findViewById(R.id.qrcodeImageView);
        TextView limitMessageTextView = findViewById(R.id.limitMessageTextView);
        if (currentSharingTalkInfo != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.app_name));
            alertDialogBuilder.setMessage(R.string.message_stop_sharing);
            // アラートダイアログの肯定ボタンがタップされた時に呼び出されるリスナーを登録します。
            alertDialogBuilder.setPositiveButton(getString(R.string.alert_button_title_yes),
                    (dialog, which) -> {
                        String myId = MainActivity.getSharingUserId();
                        String talkId = currentSharingTalkInfo.getString("talkId");
                        String entryKey = currentSharingTalkInfo.getString("entryKey");
                        // 実際に共有を終える。
                        UDTServiceClient.getSharedInstance().stopSharing();
                        UDTServiceClient.getSharedInstance().pushCloseTalk(myId, talkId, entryKey, (isSuccess, dictionary, errorCode) -> {
                            // 共有を終える通知に成功した時のみ処理する。
                            if (isSuccess) {
                                removeFromSharingTalkNameDictionary(_name);
                                imageView.setImageBitmap(null);
                                _encodedToken = null;
                                _qrcodeBitmap = null;
                                sharingButton.setText(R.string.caption_open_talk);
                                limitMessageTextView.setVisibility(View.INVISIBLE);
                                // Delegate call
                                sharingActivityDelegate.onStopSharing();
                                // Closing the share also drops any web URL stored for the talk.
                                MainActivity.addWebOpenURL(null, talkId, this);
                                updateWebOpenButtonCaption(talkId);
                            }
                        });
                    }
            );
            // アラートダイアログの否定ボタンがタップされた時に呼び出されるリスナーを登録します。
            alertDialogBuilder.setNegativeButton(getString(R.string.alert_button_title_no),
                    null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            // アラートダイアログを表示します。
            alertDialog.show();
        } else {
            // iVoxの確認が必要か調べてから共有を開始する。
            preStartSharing();
        }
    }

    private static void onCancelSharingConfirm(DialogInterface dialog, int index) {
    }

    /**
     * Dialog listener that runs the pre-start check again.
     */
    private void onConfirmPreStartSharing(DialogInterface dialog, int which) {
        preStartSharing();
    }

    // 初回のiVOXの警告を表示する。
    void preStartSharing() {
        // userInfoにiVoxの設定がある場合のみ、初回の接続にiVOXを使うのかを尋ねる。
        SRLJSONObject currentBusinessLoginInfo = getCurrentBusinessLoginInfo();
        // The iVox question is asked only for business logins whose info has the iVox key. Either
        // answer stores the choice and then starts sharing.
        if (currentBusinessLoginInfo != null) {
            if (currentBusinessLoginInfo.has("iVox.Session.ActionGeneratorURL")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.confirm_flags_ivox));
                builder.setPositiveButton(getString(R.string.alert_button_title_yes),
                        (dialog, which) -> {
                            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
                            preferencesEditor.putBoolean("sharing_ivox_enabled", true);
                            preferencesEditor.commit();
                            startSharing();
                        }
                );
                builder.setNegativeButton(getString(R.string.alert_button_title_no),
                        (dialog, which) -> {
                            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
                            preferencesEditor.putBoolean("sharing_ivox_enabled", false);
                            preferencesEditor.commit();
                            startSharing();
                        }
                );
                builder.show();
            } else {
                startSharing();
            }
        } else {
            startSharing();
        }
    }

    // 共有の開始
    void startSharing() {

        Button sharingButton = findViewById(R.id.sharingButton);
        ImageView imageView = findViewById(R.id.qrcodeImageView);
        TextView limitMessageTextView = findViewById(R.id.limitMessageTextView);

        // A progress alert that cannot be cancelled; it is dismissed in the open-talk callback or
        // when initialization fails.
        AlertDialog progressDialog = new AlertDialog.Builder(this).create();
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setMessage(getString(R.string.message_shared));
        progressDialog.show();

        SRLJSONObject userInfoDic = getCurrentBusinessLoginInfo();
        String sharingTalkInfo = null;
        // The info sent with the talk comes from the business login, minus the iVox key unless it
        // is enabled. Failing that, it is built from the compact plan preferences; with neither,
        // it stays null.
        if (userInfoDic != null) {
            // iVox列をキー"iVox.Session.ActionGeneratorURL"から取得し、共有する内容として含めるか決定する。
            Boolean isiVoxEnabled = _preferences.getBoolean("sharing_ivox_enabled", false);
            if (! isiVoxEnabled) {
                userInfoDic.remove("iVox.Session.ActionGeneratorURL");
            }
            sharingTalkInfo = userInfoDic.toString();
        } else if (_preferences.getBoolean("compact_plan_enabled", false)) {
            String dsrServer1 = _preferences.getString("PeldaToProperties_compactPlan.dsrServer1", "");
            String dsrServer2 = _preferences.getString("PeldaToProperties_compactPlan.dsrServer2", "");
            String httpServer1 = _preferences.getString("PeldaToProperties_compactPlan.httpServer1", "");
            String httpServer2 = _preferences.getString("PeldaToProperties_compactPlan.httpServer2", "");
            String serviceID = _preferences.getString("PeldaToProperties_compactPlan.serviceID", "");
            String servicePassword = _preferences.getString("PeldaToProperties_compactPlan.servicePassword", "");
            String modeDatas = _preferences.getString("PeldaToProperties_compactPlan.modeDatas", "");
            String SRTypeIOS = _preferences.getString("PeldaToProperties_compactPlan.SRTypeIOS", "");
            String uniqueId = _preferences.getString("uniqueIdentifier", "");

            SRLJSONObject userInfo = new SRLJSONObject();
            userInfo.put("Dsr1", dsrServer1);
            userInfo.put("Dsr2", dsrServer2);
            userInfo.put("Http1", httpServer1);
            userInfo.put("Http2", httpServer2);
            // modeDatas is stored as JSON array text and is parsed back before being nested in the
            // info.
            userInfo.put("modeDatas", (new SRLJSONArray(modeDatas)).getObject());
            userInfo.put("account", "roomtalk");
            userInfo.put("serviceID", serviceID);
            userInfo.put("servicePassword", servicePassword);
            userInfo.put("SRTypeIOS", SRTypeIOS);
            userInfo.put("name", getString(R.string.caption_compact_plan));
            userInfo.put("RecognizerOption", "0");
            userInfo.put("RecognizerOptionIOS", "1");
            userInfo.put("UserId", uniqueId);
            sharingTalkInfo = userInfo.toString();
        }
        final String sharingInfo = sharingTalkInfo;

        // Both paths below use this callback, so the reply is handled the same way whether or not
        // initialization ran first.
        UDTServiceClient.UDTServiceClientDelegate openTalkCallback = (isSuccess, dic, errorCode) -> {

            try {
                // Any exception from dismissing is swallowed so that the reply is still processed.
                progressDialog.dismiss();
            }
            catch (Exception e)  {

            }
            // status and timestamp are dropped from the reply, and userName, allowSave false and
            // sharingLimit in whole seconds are added; for example, 5250 ms becomes 5. The result
            // is stored and then drawn, which adds the mode flags.
            if (isSuccess && dic.getInt("status") == 1) {
                Date now = new Date();
                try {
                    dic.remove("status");
                    dic.remove("timestamp");
                }
                catch (Exception e) {

                }
                dic.put("userName", getNormalizedTalkTitle());
                dic.put("allowSave", Boolean.valueOf(false));
                dic.put("sharingLimit", now.getTime()/1000);
                MainActivity.putToSharingTalkNameDictionary(_name, dic.toString(), this);
                drawQrcodeFromSharingTalkInfo(dic);
                sharingButton.setText(R.string.button_caption_stop_sharing);
                // 有料プラン以外の場合、期間制限の表示を出す。
                if (! MainActivity.isFreeTalkSharing(this)) {
                    String limitMessage = limitMessageTextView.getText().toString();
                    if (sharingButton.getVisibility() == View.INVISIBLE) {
                        limitMessageTextView.setText(limitMessage);
                        limitMessageTextView.setVisibility(View.VISIBLE);
                    } else {
                        // 共有ボタンをタップした際にはアラートにて表示する。
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                        alertDialogBuilder.setMessage(limitMessage);
                        // アラートダイアログの肯定ボタンがタップされた時に呼び出されるリスナーを登録します。
                        alertDialogBuilder.setPositiveButton(getString(R.string.alert_button_title_ok),
                                (dialog, which) -> { });
                        alertDialogBuilder.show();
                    }
                }

                // Delegate call
                sharingActivityDelegate.onStartSharing();
            }
        };

        // Without cached user info, the client is initialized first. On success, the info is
        // cached in MainActivity and in preferences as JSON text, then pushOpenTalk is posted
        // through the handler. On failure, only the progress alert is closed.
        if (MainActivity.sharingUserInfoDictionary == null) {
            UDTServiceClient.getSharedInstance().pushInitialize(
                    "0", _preferences.getString("name", Build.USER), (isSuccess, sharingUserInfoDictionary, errorCode) -> {
                        if (isSuccess && sharingUserInfoDictionary.getInt("status") == 1) {
                            MainActivity.sharingUserInfoDictionary = sharingUserInfoDictionary;
                            UDTPreferences.UDTPreferencesEditor preferencesEditor = _preferences.edit();
                            preferencesEditor.putString("sharingUserInfoDictionary", MainActivity.sharingUserInfoDictionary.toString());
                            preferencesEditor.commit();
                            String myId = MainActivity.getSharingUserId();
                            _handler.post(() -> UDTServiceClient.getSharedInstance().pushOpenTalk(
                                    myId, getNormalizedTalkTitle(), sharingInfo, openTalkCallback));
                        }
                        else {
                            progressDialog.dismiss();
                        }
                    });
        }
        else {
            String myId = MainActivity.getSharingUserId();
            // With user info already cached, the talk is opened straight away on the current
            // thread.
            UDTServiceClient.getSharedInstance().pushOpenTalk(myId, getNormalizedTalkTitle(), sharingInfo, openTalkCallback);
        }
    }

    // 正規化された会話のタイトルを返す。"THIS/That" => "THIS" のようになる。
    String getNormalizedTalkTitle() {
        // Cuts at the last slash only when that slash is past index 0: a/b/c gives a/b, while /abc
        // stays /abc.
        String normalizedTitle = _title;
        if (normalizedTitle.lastIndexOf("/") > 0){
            normalizedTitle = normalizedTitle.substring(0, normalizedTitle.lastIndexOf("/"));
        }
        return normalizedTitle;
    }

    // endregion

    // region SharingMethods

    void shareForEmail() {
    }

    /**
     * The subject names the normalized title and the checked mode label; any mode other than allow
     * speech or edit only is treated as read only.
     */
    void shareForSimpleLink(String shareTxt) {
        // email subject
        String subject = null;

        // 共有モード
        RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);
        if(sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.allowSpeechRadioButton) {
            // 発言許可
            String shareModeString = getString(R.string.radio_allow_speech);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
        }
        else if(sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.editOnlyRadioButton) {
            // 編集のみ
            String shareModeString = getString(R.string.radio_edit_only);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
        }
        else {
            // 閲覧のみ
            String shareModeString = getString(R.string.radio_read_only);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
        startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Writes _qrcodeBitmap as a PNG to the app's documents folder and shares it through the
     * FileProvider, with a subject naming the title and the mode.
     */
    void shareForQRCode() {
        // email subject
        String subject = null;

        // ファイル名
        String fileName = null;

        // 共有モード
        RadioGroup sharingModeRadioGroup = findViewById(R.id.sharingModeRadioGroup);
        if(sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.allowSpeechRadioButton) {
            // 発言許可
            String shareModeString = getString(R.string.radio_allow_speech);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
            fileName = String.format("%s_%s.png", getNormalizedTalkTitle(), getString(R.string.radio_allow_speech));
        }
        else if(sharingModeRadioGroup.getCheckedRadioButtonId() == R.id.editOnlyRadioButton) {
            // 編集のみ
            String shareModeString = getString(R.string.radio_edit_only);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
            fileName = String.format("%s_%s.png", getNormalizedTalkTitle(), getString(R.string.radio_edit_only));
        }
        else {
            // 閲覧のみ
            String shareModeString = getString(R.string.radio_read_only);
            subject = String.format(getString(R.string.mail_subject), getNormalizedTalkTitle(), shareModeString);
            fileName = String.format("%s_%s.png", getNormalizedTalkTitle(), getString(R.string.radio_read_only));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        // Slashes in the title are replaced so they do not create folders; for example, A/B_x.png
        // becomes A(%2F)B_x.png.
        String tempFileName = fileName.replaceAll("\\/", "(%2F)");
        String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + tempFileName;
        //文字列からファイルを生成する
        File file = new File(path);
        // Only the immediate parent folder is created.
        file.getParentFile().mkdir();
        //ファイルの出力
        try (OutputStream os = new FileOutputStream(file)) {
            // A null bitmap or a failed write ends in the error toast, and no chooser is shown.
            _qrcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.message_can_note_share), Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority must match a FileProvider declared for the app.
        Uri fileUri = FileProvider.getUriForFile(SharingActivity.this, "jp.renranex.udtalk.provider", file);
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(fileUri);
        intent.setType("image/png");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        // Installs a VM policy with no checks, replacing any earlier policy for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        startActivity(Intent.createChooser(intent, subject));
    }

    // Web公開中の共有を拡散する。

    void shareForWebSimpleLink(String urlString) {
        String title = String.format("UDトーク %s がウェブで公開されました", getNormalizedTalkTitle());
        // The text puts the title and the full web URL on separate lines.
        String shareTxt = String.format("%s\n%s", title, urlString);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
        startActivity(Intent.createChooser(intent, title));
    }

    // QRコードを画像として拡散する。

    void shareForWebQRCode(String urlString) {
        // Encodes the web URL itself, not the token, into a new QR image file named from the
        // publishing label and the title.
        String title = String.format("UDトーク %s がウェブで公開されました", getNormalizedTalkTitle());
        String description = title;
        String fileName = String.format("%s_%s.png", getString(R.string.button_caption_web_publishing), getNormalizedTalkTitle());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        String tempFileName = fileName.replaceAll("\\/", "(%2F)");
        String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + tempFileName;
        //文字列からファイルを生成する
        File file = new File(path);
        file.getParentFile().mkdir();
        //ファイルの出力
        try (OutputStream os = new FileOutputStream(file)) {
            // A null return from createQRCodeBitmap fails inside this try block and ends in the
            // error toast.
            Bitmap bmp = createQRCodeBitmap(urlString);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.message_can_note_share), Toast.LENGTH_SHORT).show();
            return;
        }

        Uri fileUri = FileProvider.getUriForFile(SharingActivity.this, "jp.renranex.udtalk.provider", file);
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(fileUri);
        intent.setType("image/png");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        startActivity(Intent.createChooser(intent, title));

    }

    // endregion
}
