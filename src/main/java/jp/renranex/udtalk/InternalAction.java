/*
 * Shows the action menu for a talk that is published to the web, and runs the chosen action on the
 * owning SharingActivity. The constructor captures the activity and the user, talk and entry
 * identifiers. doAction builds the full public URL and offers five actions: close, reissue, share
 * link, share QR image and show QR code. Closing and reissuing call the service client, then
 * update the talk's stored URL and the publish button caption. A successful reissue opens this
 * menu again with the new URL.
 */
package jp.renranex.udtalk;

import android.app.AlertDialog;
import android.content.Intent;

import jp.renranex.utils.SRLUtils;
import jp.renranex.utils.UDTServiceClient;

class InternalAction {
    final SharingActivity sharingActivity;
    final String userId;
    final String talkId;
    final String entryKey;

    InternalAction(final SharingActivity sharingActivity, final String userId, final String talkId, final String entryKey) {
        this.sharingActivity = sharingActivity;
        this.userId = userId;
        this.talkId = talkId;
        this.entryKey = entryKey;
    }

    /**
     * urlString is the path returned by the service, joined to the live base with a slash, so base
     * B and path p give B/p. The menu does not block: all the work happens in the item callback
     * after this method has returned.
     */
    void doAction(String urlString) {
        String openUrl = String.format("%s/%s", UDTServiceClient.getLiveURL(), urlString);

        AlertDialog.Builder builder = new AlertDialog.Builder(sharingActivity);

        builder.setTitle(sharingActivity.getTitle());

        // The order of this array fixes the indices tested below: 0 close, 1 reissue, 2 share
        // link, 3 share QR image, 4 show QR code.
        String[] operations = {sharingActivity.getString(R.string.title_web_close),
                sharingActivity.getString(R.string.title_web_open_renew),
                sharingActivity.getString(R.string.title_web_open_share),
                sharingActivity.getString(R.string.button_share_barcode),
                sharingActivity.getString(R.string.title_web_show_qr_code)};

        builder.setItems(operations,
                (menuDialog, which) -> {

                    if (which == 0) { // 閉じる
                        SRLUtils.showSimpleYesNoAlert(sharingActivity.getString(R.string.message_stop_publishing_to_web), sharingActivity,
                                (dialog, index) -> {
                                    // A progress alert covers the service call and is dismissed in
                                    // the callback whether or not the call succeeds.
                                    AlertDialog alertDialog = MainActivity.getActivityAlert(sharingActivity);
                                    alertDialog.show();
                                    UDTServiceClient.getSharedInstance().closeWebTalk(userId, talkId, entryKey,
                                            (isSuccess, dic, errorCode) -> {
                                                alertDialog.dismiss();
                                                if (isSuccess) {
                                                    // Only on success is the talk's stored URL set to
                                                    // null and the caption refreshed. On failure nothing
                                                    // is shown and the stored URL stays as it was.
                                                    MainActivity.addWebOpenURL(null, talkId, sharingActivity);
                                                    sharingActivity.updateWebOpenButtonCaption(talkId);
                                                }
                                            });
                                },
                                null);
                    } else if (which == 1) { // 再発行
                        SRLUtils.showSimpleYesNoAlert(sharingActivity.getString(R.string.message_renew_url), sharingActivity,
                                (dialog, index) -> {
                                    // Reissuing first asks for a passcode, with the same checks
                                    // that apply to the first publish in SharingActivity.
                                    sharingActivity.showInputPasscodeAlert(passcode -> {

                                        //　nullの場合、キャンセルされているので何もしない。
                                        if (passcode == null) {
                                            return;
                                        }
                                        // An empty value means no passcode and is accepted. Any
                                        // other value must have at least 8 characters, so 1234567
                                        // is rejected and the menu is not reopened.
                                        if (! passcode.isEmpty() && passcode.length() < 8) {
                                            String message = sharingActivity.getString(R.string.message_passcode_needs_8_digit);
                                            SRLUtils.showSimpleAlert(message, sharingActivity);
                                            return;
                                        }

                                        // The accepted passcode, even an empty one, becomes the
                                        // default offered in the next prompt.
                                        UDTPreferences.UDTPreferencesEditor preferencesEditor = sharingActivity._preferences.edit();
                                        preferencesEditor.putString("DefaultPasscode", passcode);
                                        preferencesEditor.commit();

                                        AlertDialog alertDialog = MainActivity.getActivityAlert(sharingActivity);
                                        alertDialog.show();

                                        UDTServiceClient.getSharedInstance().openWebTalk(userId, talkId, entryKey, passcode, false,
                                                (isSuccess, dic, errorCode) -> {
                                                    alertDialog.dismiss();
                                                    // Success needs both the transport flag and status 1
                                                    // in the reply. The returned url then replaces the
                                                    // stored one.
                                                    if (isSuccess && dic.getInt("status") == 1) {
                                                        String url = dic.getString("url");
                                                        MainActivity.addWebOpenURL(url, talkId, sharingActivity);
                                                        sharingActivity.updateWebOpenButtonCaption(talkId);
                                                        // A new action is built so that its menu uses the
                                                        // reissued URL, because openUrl captured by this
                                                        // menu still holds the old one.
                                                        new InternalAction(sharingActivity, userId, talkId, entryKey).doAction(url);
                                                    } else {
                                                        String message = sharingActivity.getString(R.string.message_publishing_to_web_was_failed);
                                                        SRLUtils.showSimpleAlert(message, sharingActivity);
                                                    }
                                                });
                                    });
                                },
                                null);
                    } else if (which == 2) { // 共有
                        sharingActivity.shareForWebSimpleLink(openUrl);
                    } else if (which == 3) { // QRコード共有
                        sharingActivity.shareForWebQRCode(openUrl);
                    } else if (which == 4) { // QRコード表示
                        // Opens the QR screen with the full URL in the URL extra; the layout id is
                        // used as the request code.
                        Intent qrCodeIntent = new Intent(sharingActivity, ShowQRCodeActivity.class);
                        qrCodeIntent.putExtra("URL", openUrl);
                        sharingActivity.startActivityForResult(qrCodeIntent, R.layout.activity_show_qr_code);
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
