/*
 * Robolectric tests of cloud sharing that run against the stub talk service, with one process
 * playing each device in turn. A host talk is shared through share() and its QR code is decoded by
 * scan() into talk info. The process then switches identity with becomeDevice(), which rewrites
 * the static sharingUserInfoDictionary and the stored device id and user. Under that identity it
 * joins the talk through join() or through the home screen's invitation list. Progress is awaited
 * by polling the service with TalkScreenTest.waitFor, idling the main looper so service callbacks
 * are delivered. State lives in static fields and the shared UDTServiceClient, so
 * leaveTheService() tears it down after each test.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import jp.renranex.utils.Crypto;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.UDTServiceClient;

/**
 * Cloud sharing against the stub talk service: a talk shared from the talk screen, joined by a
 * second device through its QR code or an invitation, and published on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /** Home screens opened by a test, closed after it (their network search runs while shown). */
    static final java.util.List<ActivityController<MainActivity>> homes = new java.util.ArrayList<>();

    /**
     * Creates a resumed home screen and records its controller so leaveTheService() can destroy it
     * after the test.
     */
    static MainActivity home() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        homes.add(controller);
        return controller.get();
    }

    /**
     * Runs after each test: destroys every home screen opened, stops sharing on the shared client
     * and clears the static user dictionary, because all three outlive a single test.
     */
    @After
    public void leaveTheService() {
        for (ActivityController<MainActivity> controller : homes) {
            controller.pause().stop().destroy();
        }
        homes.clear();
        UDTServiceClient.getSharedInstance().stopSharing();
        MainActivity.sharingUserInfoDictionary = null;
    }

    /** Answers the latest dialog: its text field (if any) gets text, then the button is pressed. */
    static void answer(String text, int button) {
        // Always acts on the most recently shown dialog, so a test must answer dialogs in the
        // order they appear.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        // Idling the main looper afterwards lets work posted by the click run before the caller
        // checks its results.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts that the activity started by `from` is of the expected class, then builds and
     * resumes it from that same intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the own talk's sharing screen from the talk screen's menu and starts sharing. */
    static SharingActivity share(UtteranceActivity talk, int mode) {
        // The menu click starts SharingActivity; the helper opens it, picks the mode radio and
        // presses the sharing button.
        shadowOf(talk).clickMenuItem(R.id.action_sharing_settings);
        SharingActivity sharing = next(talk, SharingActivity.class);
        sharing.findViewById(mode).performClick();
        sharing.findViewById(R.id.sharingButton).performClick();
        // Blocks until the talk screen reports it is sharing, so callers can rely on the talk
        // existing on the service.
        TalkScreenTest.waitFor(() -> talk._isSharing);
        return sharing;
    }

    /** The talk info the QR code carries, read as CameraActivity reads it. */
    static String scan(Bitmap qrcode) throws Exception {
        // Copies the QR bitmap's pixels into an ARGB array, the input RGBLuminanceSource needs.
        int[] pixels = new int[qrcode.getWidth() * qrcode.getHeight()];
        qrcode.getPixels(pixels, 0, qrcode.getWidth(), 0, 0, qrcode.getWidth(), qrcode.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qrcode.getWidth(), qrcode.getHeight(), pixels)));
        // The bitmap is the code alone: read as such, no code fails to be found by chance.
        String token = Uri.parse(new QRCodeReader().decode(image, java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText()).getQueryParameter("token");
        // The token is decrypted into the talk info JSON that join() and waitForServerLog() read.
        return Crypto.decrypt("udtalk", token, null);
    }

    /** Makes this process the other device: its own id in the talk and its own service user. */
    static SRLJSONObject becomeDevice(String uniqueIdentifier, SRLJSONObject userInfo) {
        // Returns the previous user dictionary, so a test can later switch back to the host with
        // becomeDevice(hostDevice, hostUser).
        SRLJSONObject before = MainActivity.sharingUserInfoDictionary;
        MainActivity.sharingUserInfoDictionary = userInfo;
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
        editor.putBoolean("license_agreement", true);
        editor.putString("uniqueIdentifier", uniqueIdentifier);
        // A null user is stored as an empty string and left null in the static field, which makes
        // the next sharing step create a new service user for this device, as the QR test's
        // differing ids show.
        editor.putString("sharingUserInfoDictionary", userInfo == null ? "" : userInfo.toString());
        editor.commit();
        return before;
    }

    /** The home screen hands a talk read from a QR code to the talk screen, which joins it. */
    static UtteranceActivity join(String talkInfo) {
        // A fresh home screen is used, and its started-activity queue is cleared so next() sees
        // only the talk screen this result starts.
        MainActivity main = home();
        shadowOf(main).clearNextStartedActivities();
        // Feeds the home screen the result a camera scan would return: request code
        // R.layout.activity_camera with the talk info in the "Text" extra.
        main.onActivityResult(R.layout.activity_camera, Activity.RESULT_OK, new Intent().putExtra("Text", talkInfo));
        UtteranceActivity talk = next(main, UtteranceActivity.class);
        TalkScreenTest.waitFor(() -> talk._isSharing);
        return talk;
    }

    /** Waits until the talk's log on the server holds this many messages. */
    static void waitForServerLog(String talkInfo, int count) {
        SRLJSONObject info = new SRLJSONObject(talkInfo);
        // A one-element array, because the callback lambda cannot assign a captured local.
        int[] number = {0};
        TalkScreenTest.waitFor(() -> {
            // Each poll asks the service for the talk's current log number; a failed call counts
            // as 0, so the wait keeps going rather than failing.
            UDTServiceClient.getSharedInstance().pullTalkCurrent(info.getString("talkId"), info.getString("entryKey"), (ok, dic, status) -> number[0] = ok ? dic.getInt("number") : 0);
            // Idling the looper delivers the callback before the count is checked; a later reply
            // is picked up on the next poll.
            ShadowLooper.idleMainLooper();
            return number[0] >= count;
        });
    }

    /**
     * Linear scan over the talk's rows for an exact text match.
     */
    static boolean shows(UtteranceActivity talk, String text) {
        for (int i = 0; i < TalkScreenTest.rows(talk); i++) {
            if (text.equals(TalkScreenTest.row(talk, i).text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void talkJoinedByQrCodeExchangesUtterancesThroughTheServer() throws Exception {
        UtteranceActivity host = TalkScreenTest.openTalk();
        SharingActivity sharing = share(host, R.id.allowSpeechRadioButton);
        TalkScreenTest.typeUtterance(host, "hello from the host");
        // The QR is decoded after the host has typed, and both stay valid: the talk info
        // identifies the talk, not a snapshot.
        String talkInfo = scan(sharing._qrcodeBitmap);
        String hostDevice = host.getUniqueIdentifier();
        // The host must be seen on the server before it is destroyed, or the guest could join an
        // empty log.
        waitForServerLog(talkInfo, 1);
        host.onDestroy();

        // Switches to a guest device with no service user, keeping the host's user to switch back
        // later.
        SRLJSONObject hostUser = becomeDevice("guest-device", null);
        UtteranceActivity guest = join(talkInfo);
        TalkScreenTest.waitFor(() -> shows(guest, "hello from the host"));
        TalkScreenTest.typeUtterance(guest, "hello from the guest");
        waitForServerLog(talkInfo, 2);
        SRLJSONObject guestUser = MainActivity.sharingUserInfoDictionary;
        // The guest got a user id of its own instead of reusing the host's.
        assertFalse(guestUser.getJSONObject("users").getString("id").equals(hostUser.getJSONObject("users").getString("id")));
        guest.onDestroy();

        // Back as the host device with its own user, reopening the talk must pull the guest's
        // utterance from the server.
        becomeDevice(hostDevice, hostUser);
        UtteranceActivity again = TalkScreenTest.openTalk();
        TalkScreenTest.waitFor(() -> shows(again, "hello from the guest"));
    }

    @Test
    public void readOnlyAndEditOnlySharesRefuseSpeech() throws Exception {
        UtteranceActivity host = TalkScreenTest.openTalk();
        SharingActivity sharing = share(host, R.id.readOnlyRadioButton);
        // Each mode radio regenerates the QR bitmap, so two scans give two different talk infos.
        String readOnly = scan(sharing._qrcodeBitmap);
        sharing.findViewById(R.id.editOnlyRadioButton).performClick();
        String editOnly = scan(sharing._qrcodeBitmap);
        host.onDestroy();
        becomeDevice("guest-device", null);
        for (String talkInfo : new String[]{readOnly, editOnly}) {
            UtteranceActivity guest = join(talkInfo);
            // Identity comparison is deliberate: the loop variable is the very String object taken
            // from the array, which tells which mode this round is in.
            assertEquals(talkInfo == readOnly, guest._readOnly);
            assertEquals(talkInfo == editOnly, guest._editOnly);
            guest.findViewById(R.id.resumeAndPauseButton).performClick();
            guest.findViewById(R.id.keyboardImageButton).performClick();
            // In both modes, pressing the speech and keyboard buttons neither resumes recognition
            // nor opens an input screen.
            assertFalse(guest._isPeldaToResumed);
            assertNull(shadowOf(guest).getNextStartedActivity());
            guest.onDestroy();
        }
    }

    @Test
    public void invitationIsSeenAndJoinedByTheInvitee() throws Exception {
        String[] invitee = {null};
        // Creates the invitee's service user directly through the client and keeps its reply as
        // the user dictionary.
        UDTServiceClient.getSharedInstance().pushInitialize("0", "Guest", (ok, dic, status) -> invitee[0] = dic.toString());
        TalkScreenTest.waitFor(() -> invitee[0] != null);
        SRLJSONObject guestUser = new SRLJSONObject(invitee[0]);

        UtteranceActivity host = TalkScreenTest.openTalk();
        SharingActivity sharing = share(host, R.id.allowSpeechRadioButton);
        String talkId = host.getCurrentSharingTalkInfoDictionary(true).getString("talkId");
        sharing.onClickInviteButton(null);
        // Inviting one's own user id is refused with a dialog; the real invite follows.
        answer(MainActivity.getSharingUserId(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(sharing.getString(R.string.message_can_not_invite_myself), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        sharing.onClickInviteButton(null);
        answer(guestUser.getJSONObject("users").getString("id"), AlertDialog.BUTTON_POSITIVE);
        host.onDestroy();

        // Becomes the invitee, so the new home screen's host list includes the pending invitation
        // row named "invite".
        becomeDevice("guest-device", guestUser);
        MainActivity main = home();
        ListView list = main.findViewById(R.id.hostListView);
        for (int i = 0; i < list.getCount(); i++) {
            if ("invite".equals(((HashMap<String, String>) list.getItemAtPosition(i)).get("Name"))) {
                list.performItemClick(null, i, i);
            }
        }
        // The invitation is loaded asynchronously, so the test waits for its dialog to be shown
        // before choosing item 0 and confirming.
        TalkScreenTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        UtteranceActivity guest = next(main, UtteranceActivity.class);
        TalkScreenTest.waitFor(() -> guest._isSharing);
        // The joined talk must be the very talk the host invited to.
        assertEquals(talkId, guest.getCurrentSharingTalkInfoDictionary(true).getString("talkId"));
    }

    @Test
    public void webPublishingNeedsAnEightCharacterPasscodeAndCloses() {
        UtteranceActivity host = TalkScreenTest.openTalk();
        SharingActivity sharing = share(host, R.id.allowSpeechRadioButton);
        String talkId = host.getCurrentSharingTalkInfoDictionary(true).getString("talkId");

        sharing.findViewById(R.id.publishButton).performClick();
        // A five-digit passcode is refused with the eight-digit message, and no web URL is
        // registered for the talk.
        answer("12345", AlertDialog.BUTTON_POSITIVE);
        assertEquals(sharing.getString(R.string.message_passcode_needs_8_digit), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertNull(MainActivity.getWebOpenURLFromTalkId(talkId, sharing));

        sharing.findViewById(R.id.publishButton).performClick();
        // An eight-digit passcode publishes the talk; the URL appears once the service answers.
        answer("12345678", AlertDialog.BUTTON_POSITIVE);
        TalkScreenTest.waitFor(() -> MainActivity.getWebOpenURLFromTalkId(talkId, sharing) != null);

        // The published talk's menu: close, confirmed.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Item 0 of the published talk's menu closes it, and after confirming the URL goes away.
        answer(null, AlertDialog.BUTTON_POSITIVE);
        TalkScreenTest.waitFor(() -> MainActivity.getWebOpenURLFromTalkId(talkId, sharing) == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void speakersPictureIsShownInTheTalk() throws Exception {
        UtteranceActivity host = TalkScreenTest.openTalk();
        String talkInfo = scan(share(host, R.id.allowSpeechRadioButton)._qrcodeBitmap);
        String hostDevice = host.getUniqueIdentifier();
        host.onDestroy();

        SRLJSONObject hostUser = becomeDevice("guest-device", null);
        UtteranceActivity guest = join(talkInfo);
        // The guest picks a red photo on the settings screen; it is uploaded for its user id.
        Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        java.io.File photo = new java.io.File(guest.getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The chooser's result is delivered with a file uri, as a gallery pick would return it.
        settings.onClickPictureButton(null);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String guestId = MainActivity.getSharingUserId();
        boolean[] uploaded = {false};
        // Polls the service until pushCheckPict lists exactly one updated picture for the guest
        // id, i.e. the upload has landed.
        TalkScreenTest.waitFor(() -> {
            UDTServiceClient.getSharedInstance().pushCheckPict(new java.util.ArrayList<>(java.util.List.of(guestId)),
                    (ok, dic, status) -> uploaded[0] = ok && dic.getJSONArray("updated").length() == 1);
            ShadowLooper.idleMainLooper();
            return uploaded[0];
        });
        TalkScreenTest.typeUtterance(guest, "with my picture");
        waitForServerLog(talkInfo, 1);
        guest.onDestroy();

        becomeDevice(hostDevice, hostUser);
        UtteranceActivity again = TalkScreenTest.openTalk();
        TalkScreenTest.waitFor(() -> shows(again, "with my picture"));
        // Rendering the last row repeatedly triggers fetching of the speaker's icon into
        // icon_<id>.jpg; the wait ends once that file has content.
        TalkScreenTest.waitFor(() -> {
            TalkScreenTest.rowView(again, TalkScreenTest.rows(again) - 1);
            return again.getFileStreamPath("icon_" + guestId + ".jpg").length() > 0;
        });
        android.view.View row = TalkScreenTest.rowView(again, TalkScreenTest.rows(again) - 1);
        Bitmap icon = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.iconImageView)).getDrawable()).getBitmap();
        int center = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // Loose thresholds on the centre pixel allow for JPEG colour shift while still requiring
        // the icon to be the red picture.
        assertTrue(Color.red(center) > 200 && Color.green(center) < 60 && Color.blue(center) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureBecomesTheIcon() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.onClickPictureButton(null);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A camera answers with a small picture and no uri.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A camera result with a "data" bitmap and no uri must still be saved as icon.jpg and
        // shown.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(settings.getFileStreamPath("icon.jpg").length() > 0);
        assertNotNull(((android.widget.ImageView) settings.findViewById(R.id.iconImageView)).getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureKeepsTheIcon() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Bitmap icon = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // An existing icon is written first, so the test can prove it is left untouched.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(settings.getFileStreamPath("icon.jpg"))) {
            icon.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        long size = settings.getFileStreamPath("icon.jpg").length();
        java.io.File notes = new java.io.File(settings.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
        settings.onClickPictureButton(null);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A text file offered as the picked image must not replace the icon: the file size is
        // unchanged and a drawable is still shown.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(size, settings.getFileStreamPath("icon.jpg").length());
        assertNotNull(((android.widget.ImageView) settings.findViewById(R.id.iconImageView)).getDrawable());
    }

    /** The unread count the talk service keeps for the talk's device (target/stubs/devices.json), or -1. */
    static int unread(String talkId) {
        // Any failure (missing file, partial JSON, no matching device) yields -1, which keeps a
        // waitFor loop polling instead of throwing.
        try {
            org.json.JSONObject devices = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/stubs/devices.json")), "UTF-8"));
            for (String token : devices.keySet()) {
                if (devices.getJSONObject(token).getString("talkId").equals(talkId)) {
                    return devices.getJSONObject(token).getInt("unread");
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    @Test
    public void unreadCountIsResetWhenTheSharedTalkComesToTheFront() {
        UtteranceActivity host = TalkScreenTest.openTalk();
        share(host, R.id.allowSpeechRadioButton);
        String talkId = host.getCurrentSharingTalkInfoDictionary(true).getString("talkId");
        // Sharing registers the device with an unread count of 0.
        TalkScreenTest.waitFor(() -> unread(talkId) == 0);
        // A notification from another user raises the count to 1.
        UDTServiceClient.getSharedInstance().pushNewUtteranceNotification("another-user", talkId, (ok, dic, status) -> { });
        TalkScreenTest.waitFor(() -> unread(talkId) == 1);
        // Bringing the talk back to the front must reset the count on the service.
        host.onPause();
        host.onResume();
        TalkScreenTest.waitFor(() -> unread(talkId) == 0);
    }

    @Test
    public void stopSharingEndsThePolling() {
        UtteranceActivity host = TalkScreenTest.openTalk();
        SharingActivity sharing = share(host, R.id.allowSpeechRadioButton);
        // A non-null server date shows polling has started, so its reset below is meaningful.
        TalkScreenTest.waitFor(() -> UDTServiceClient.getSharedInstance().getServerDate() != null);
        // Pressing the sharing button again asks for confirmation; confirming stops sharing.
        sharing.findViewById(R.id.sharingButton).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        TalkScreenTest.waitFor(() -> !host._isSharing);
        // After stopping, the client's server date and the talk's sharing info are both cleared.
        assertNull(UDTServiceClient.getSharedInstance().getServerDate());
        assertNull(host.getCurrentSharingTalkInfoDictionary(true));
    }
}
