package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {

    @Test
    public void notificationsAreFetchedStoredListedNewestFirstAndOpen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("new_notifications", 2).commit();
        AppNotificationsActivity notifications = Robolectric.buildActivity(AppNotificationsActivity.class).setup().get();
        ListView list = notifications.findViewById(R.id.itemListView);
        AccountScreensTest.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(notifications).getInt("new_notifications", -1));
        assertEquals(3, MainActivity.getAppNotificationDao(notifications).countOf());
        assertEquals(2, list.getAdapter().getCount());

        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Maintenance", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("2024/03/01", ((TextView) list.getChildAt(0).findViewById(R.id.openDateTextView)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(notifications).getNextStartedActivity();
        AppNotificationDetailsActivity details = Robolectric.buildActivity(AppNotificationDetailsActivity.class, intent).setup().get();
        assertEquals("The service stops on Sunday night.", ((TextView) details.findViewById(R.id.bodyTextView)).getText().toString());
    }
}
