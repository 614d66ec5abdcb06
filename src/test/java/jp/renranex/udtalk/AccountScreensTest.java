/*
 * Runs the account screens under Robolectric: business login by password and by key, the word
 * register login, the compact plan purchase path and the account picker of a talk. Server answers
 * arrive on worker threads, so tests poll through waitUntil, which also drains the main looper
 * between checks. All tests read and seed the same default shared preferences that the screens
 * write, and several use preference keys exactly as the screens spell them. logInAsOffice is a
 * shared helper that reaches the business login screen from the settings screen, the same way a
 * user would.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import jp.renranex.db.BackgoundImageObject;
import jp.renranex.db.RoomTalkDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The application's default preferences, which are the same store the screens under test write
     * to, so a test can seed them or check them directly.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Runs the main looper until done holds (server answers arrive on worker threads). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep each, so the wait lasts about 10 seconds.
        // After each sleep the main looper is drained so that callbacks posted from worker threads
        // can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more here, so a timeout fails the test at this point and
        // never returns silently.
        assertTrue(done.getAsBoolean());
    }

    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown yet. This lets a waiting lambda compare with
        // equals without any null check.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Logs in as the office account through the app settings' business login screen. */
    static void logInAsOffice() throws Exception {
        // Builds the settings screen so that its business login button starts the login screen.
        // SharingTest.next then gives back that started screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.onClickBusinessLoginButton(null);
        BusinessLoginActivity login = SharingTest.next(settings, BusinessLoginActivity.class);
        ((EditText) login.findViewById(R.id.accountEditText)).setText("office@captions.example");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("office-pass");
        login.onClickLoginButton(null);
        // Returns only after the server's answer has been saved as the current business login
        // info.
        waitUntil(() -> MainActivity.getCurrentBusinessLoginInfo(login) != null);
    }

    @Test
    public void businessLoginRefusesWrongPasswordStoresInfoAndBackgroundThenLogsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The login screen is built directly here, with no settings screen, so both attempts below
        // act on one screen and share its fields.
        BusinessLoginActivity login = Robolectric.buildActivity(BusinessLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.passwordEditText);
        ((EditText) login.findViewById(R.id.accountEditText)).setText("office@captions.example");
        password.setText("wrong");
        login.onClickLoginButton(null);
        // After a refused password the only visible result is this alert message, and no login
        // info may be saved.
        waitUntil(() -> "The account or password is incorrect.".equals(latestAlertMessage()));
        assertNull(MainActivity.getCurrentBusinessLoginInfo(app));

        password.setText("office-pass");
        login.onClickLoginButton(null);
        waitUntil(() -> MainActivity.getCurrentBusinessLoginInfo(app) != null);
        assertEquals("Office Team", MainActivity.getCurrentBusinessLoginInfo(app).getString("name"));
        // The background image is saved in the app's files directory under "background_" plus the
        // account. The test waits for that file before it checks the database row that records the
        // image.
        File image = new File(app.getFilesDir(), "background_office@captions.example");
        waitUntil(image::exists);
        assertEquals("20240401", new RoomTalkDatabaseHelper(app).getDao(BackgoundImageObject.class).queryForAll().get(0).timestamp);

        // While logged in, the same button logs out. Logging out clears the info, stores an empty
        // password and makes the password field editable again.
        login.onClickLoginButton(null);
        assertNull(MainActivity.getCurrentBusinessLoginInfo(app));
        assertEquals("", prefs.getString("business_login_password", null));
        assertTrue(password.isEnabled());
    }

    @Test
    public void loginWithKeyAndRefreshAtStartThatLogsOutWhenRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array, because the anonymous delegate may only capture effectively final
        // locals, yet it must still hand the result back.
        String[] info = {null};
        BusinessLoginActivity.loginWithKey(app, "OFFICE-KEY-1", new BusinessLoginActivity.LoginWithKeyDelegate() {
            @Override
            public void onCompletion(String businessLoginInfo) {
                info[0] = businessLoginInfo;
            }
        });
        waitUntil(() -> info[0] != null);
        // Seeds the state of an earlier key login that now has a password the server will refuse.
        // The keys are written exactly as the app spells them.
        prefs.edit().putString("businnes_login_info", info[0]).putString("business_login_account", "office@captions.example")
                .putString("business_login_password", "changed").commit();

        // The start refreshes the login; the server refuses the changed password, so it logs out.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check waits until the start has stored "Google" as the translate provider. Only
        // after that does it check that the refused refresh left no login info.
        waitUntil(() -> "Google".equals(prefs.getString("translate_provider", null)));
        assertNull(MainActivity.getCurrentBusinessLoginInfo(app));
    }

    @Test
    public void wordRegisterLoginKeepsAcceptedAccountOnly() throws Exception {
        WordsRegisterAccountActivity words = Robolectric.buildActivity(WordsRegisterAccountActivity.class).setup().get();
        ((EditText) words.findViewById(R.id.accountEditText)).setText("words@captions.example");
        EditText password = words.findViewById(R.id.passwordEditText);
        // The first attempt is refused with the incorrect-account alert. The second attempt is
        // accepted, and only that account is stored.
        password.setText("nope");
        words.onClickLoginButton(null);
        waitUntil(() -> words.getString(R.string.message_incorrect_account).equals(latestAlertMessage()));
        password.setText("words-pass");
        words.onClickLoginButton(null);
        waitUntil(() -> "words@captions.example".equals(prefs.getString("word_register_account", "")));
        // After the account is accepted, the same button reads as logout.
        assertEquals(words.getString(R.string.caption_logout), ((Button) words.findViewById(R.id.loginOrLogoutButton)).getText().toString());
    }

    @Test
    public void compactPlanButtonsReachBillingWhichAnswersUnpaid() throws Exception {
        // MainActivity is set up first, and the billing client used later is taken from
        // MainActivity.getBillingClient().
        Robolectric.buildActivity(MainActivity.class).setup();
        CompactPlanActivity plan = Robolectric.buildActivity(CompactPlanActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Button weekly = plan.findViewById(R.id.weeklyButton);
        // The button caption starts with the weekly product id, which shows the product list
        // reached the screen.
        assertTrue(weekly.getText().toString().startsWith("jp.renranex.udtalk.compactplan1week"));
        weekly.performClick();
        plan.findViewById(R.id.monthlyButton).performClick();
        // Clicking either plan button does not enable the plan by itself.
        assertFalse(prefs.getBoolean("compact_plan_enabled", false));

        // Only a test reports a purchase: the plan opens for a bought compact plan alone.
        Field field = BillingClient.class.getDeclaredField("listener");
        // The purchase listener is private to BillingClient, so reflection is used to call it as
        // the billing library would.
        field.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field.get(MainActivity.getBillingClient());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        listener.onPurchasesUpdated(ok, List.of(new Purchase("{\"productIds\":[\"other\"],\"purchaseState\":1}", "")));
        // A purchase of a product outside the compact plan leaves the flag false. Only the monthly
        // compact plan product below sets it.
        assertFalse(prefs.getBoolean("compact_plan_enabled", false));
        listener.onPurchasesUpdated(ok, List.of(new Purchase("{\"productIds\":[\"jp.renranex.udtalk.compactplan1month\"],\"purchaseState\":1}", "")));
        assertTrue(prefs.getBoolean("compact_plan_enabled", false));
    }

    @Test
    public void switchAccountAmongOwnLoginAndJoinedTalks() {
        // Stores the own login as JSON and a joined talk whose "b2b" value is a JSON string nested
        // inside the talk's JSON. This gives two accounts to choose from.
        prefs.edit().putString("businnes_login_info", "{\"account\":\"own@example\",\"name\":\"Own\"}").commit();
        MainActivity.putToSharingTalkNameDictionary("talk", "{\"talkId\":\"1\",\"b2b\":\"{\\\"account\\\":\\\"b2b@example\\\",\\\"name\\\":\\\"Partner\\\"}\"}",
                RuntimeEnvironment.getApplication());
        UtteranceActivity talk = TalkScreenTest.openTalk();
        shadowOf(talk).clickMenuItem(R.id.action_select_account);
        SelectAccountActivity select = SharingTest.next(talk, SelectAccountActivity.class);
        ListView list = select.findViewById(R.id.accountListView);
        // The list has two rows: the own login and the partner from the joined talk.
        assertEquals(2, list.getAdapter().getCount());
        // Picking row 1, the partner, stores its account as the joined talk account and closes the
        // picker.
        list.performItemClick(null, 1, 1);
        assertEquals("b2b@example", prefs.getString("joined_talk_account", null));
        assertTrue(select.isFinishing());
        // The talk now goes on under the chosen account; the own login stays first in the list.
        assertEquals("Partner", talk.getCurrentBusinessLoginInfo().getString("name"));
        assertEquals("own@example", MainActivity.getBusinessLoginInfoArray(talk).getJSONObject(0).getString("account"));
    }
}
