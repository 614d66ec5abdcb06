package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void compactPlanButtonsReachBillingWhichAnswersUnpaid() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        CompactPlanActivity plan = Robolectric.buildActivity(CompactPlanActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Button weekly = plan.findViewById(R.id.weeklyButton);
        assertTrue(weekly.getText().toString().startsWith("jp.renranex.udtalk.compactplan1week"));
        weekly.performClick();
        plan.findViewById(R.id.monthlyButton).performClick();
        assertFalse(prefs.getBoolean("compact_plan_enabled", false));

        // Only a test reports a purchase: the plan opens for a bought compact plan alone.
        Field field = BillingClient.class.getDeclaredField("listener");
        field.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field.get(MainActivity.getBillingClient());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        listener.onPurchasesUpdated(ok, List.of(new Purchase("{\"productIds\":[\"other\"],\"purchaseState\":1}", "")));
        assertFalse(prefs.getBoolean("compact_plan_enabled", false));
        listener.onPurchasesUpdated(ok, List.of(new Purchase("{\"productIds\":[\"jp.renranex.udtalk.compactplan1month\"],\"purchaseState\":1}", "")));
        assertTrue(prefs.getBoolean("compact_plan_enabled", false));
    }

    @Test
    public void switchAccountAmongOwnLoginAndJoinedTalks() {
        prefs.edit().putString("businnes_login_info", "{\"account\":\"own@example\",\"name\":\"Own\"}").commit();
        MainActivity.putToSharingTalkNameDictionary("talk", "{\"talkId\":\"1\",\"b2b\":{\"account\":\"b2b@example\",\"name\":\"Partner\"}}",
                RuntimeEnvironment.getApplication());
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class).setup().get();
        ListView list = select.findViewById(R.id.accountListView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("b2b@example", prefs.getString("joined_talk_account", null));
        assertTrue(select.isFinishing());
    }
}
