package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import jp.renranex.utils.Crypto;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.UDTServiceClient;

/**
 * Cloud sharing against the stub talk service: sharing a talk, its QR token, invitations and
 * web publishing.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /** Runs the main looper until the condition holds (the requests run on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Answers the latest dialog: its text field (if any) gets text, then the button is pressed. */
    static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static final boolean[] started = {false};

    /** Opens the sharing screen of a talk and starts sharing it. */
    static SharingActivity share(String name) throws InterruptedException {
        started[0] = false;
        SharingActivity.sharingActivityDelegate = new SharingActivity.SharingActivityDelegate() {
            public void onStartSharing() {
                started[0] = true;
            }
            public void onStopSharing() {
                started[0] = false;
            }
            public void onChangeWebPublishingStatus() {
            }
        };
        Intent intent = new Intent().putExtra("name", name).putExtra("title", "Meeting/" + name);
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
        sharing.findViewById(R.id.sharingButton).performClick();
        waitFor(() -> started[0]);
        return sharing;
    }

    /** The talk info the QR code carries, read as CameraActivity reads it. */
    static SRLJSONObject scan(Bitmap qrcode) throws Exception {
        int[] pixels = new int[qrcode.getWidth() * qrcode.getHeight()];
        qrcode.getPixels(pixels, 0, qrcode.getWidth(), 0, 0, qrcode.getWidth(), qrcode.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qrcode.getWidth(), qrcode.getHeight(), pixels)));
        String token = Uri.parse(new QRCodeReader().decode(image).getText()).getQueryParameter("token");
        return MainActivity.expandShringTalkInfo(new SRLJSONObject(Crypto.decrypt("udtalk", token, null)));
    }

    @Test
    public void sharedTalkCarriesItsTalkInQrCodeAndIsStopped() throws Exception {
        SharingActivity sharing = share("room1");
        SRLJSONObject info = MainActivity.getFromSharingTalkNameDictionary("room1");
        SRLJSONObject scanned = scan(sharing._qrcodeBitmap);
        assertEquals(info.getString("talkId"), scanned.getString("talkId"));
        assertEquals(info.getString("entryKey"), scanned.getString("entryKey"));
        assertEquals("Meeting", scanned.getString("userName"));
        assertEquals("0", scanned.getString("readOnly"));

        // Read-only mode is written into the token.
        sharing.findViewById(R.id.readOnlyRadioButton).performClick();
        assertEquals("1", scan(sharing._qrcodeBitmap).getString("readOnly"));

        sharing.findViewById(R.id.sharingButton).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !started[0]);
        assertNull(MainActivity.getFromSharingTalkNameDictionary("room1"));
    }

    @Test
    public void invitationReachesTheInvitee() throws Exception {
        SharingActivity sharing = share("room2");
        String host = MainActivity.getUserId_2();
        String[] invitee = {null};
        UDTServiceClient.getSharedInstance().pushInitialize("0", "Guest", (ok, dic, status) -> invitee[0] = dic.getJSONObject("users").getString("id"));
        waitFor(() -> invitee[0] != null);

        sharing.onClickInviteButton(null);
        answer(host, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(null, AlertDialog.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().dismiss();
        sharing.onClickInviteButton(null);
        answer(invitee[0], AlertDialog.BUTTON_POSITIVE);

        SRLJSONObject[] invitations = {null};
        waitFor(() -> {
            UDTServiceClient.getSharedInstance().pullInvite(invitee[0], (ok, dic, status) -> invitations[0] = dic);
            ShadowLooper.idleMainLooper();
            return invitations[0] != null && invitations[0].getJSONArray("invitations").length() == 1;
        });
        SRLJSONObject invitation = invitations[0].getJSONArray("invitations").getJSONObject(0);
        assertEquals(host, invitation.getString("u"));
        assertTrue(invitation.getString("mt").contains(sharing._encodedToken));
    }

    @Test
    public void webPublishingNeedsAnEightCharacterPasscodeAndCloses() throws Exception {
        SharingActivity sharing = share("room3");
        String talkId = MainActivity.getFromSharingTalkNameDictionary("room3").getString("talkId");

        sharing.findViewById(R.id.publishButton).performClick();
        answer("12345", AlertDialog.BUTTON_POSITIVE);
        assertNull(MainActivity.getWebOpenURLFromTalkId(talkId, sharing));

        ShadowDialog.getLatestDialog().dismiss();
        sharing.findViewById(R.id.publishButton).performClick();
        answer("12345678", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> MainActivity.getWebOpenURLFromTalkId(talkId, sharing) != null);
        assertNotNull(MainActivity.getWebOpenURLFromTalkId(talkId, sharing));

        // The published talk's menu: close, confirmed.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> MainActivity.getWebOpenURLFromTalkId(talkId, sharing) == null);
    }
}
