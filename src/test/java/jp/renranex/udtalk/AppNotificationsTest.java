/*
 * Runs the app notifications list and its details screen under Robolectric against the server's
 * notification data. Opening the list fetches notifications, stores them through MainActivity's
 * notification DAO, clears the unread count and fills the list once the fetch returns. The first
 * test also opens a row's details. The second test checks that a reused row view does not keep the
 * date of the notification shown in it before.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;


import jp.renranex.db.AppNotificationObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {

    @Test
    public void notificationsAreFetchedStoredListedNewestFirstAndOpen() throws Exception {
        // Seeds an unread count of 2 so the test can see the screen reset it to 0.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("new_notifications", 2).commit();
        AppNotificationsActivity notifications = Robolectric.buildActivity(AppNotificationsActivity.class).setup().get();
        ListView list = notifications.findViewById(R.id.itemListView);
        // The adapter is set only after the fetch returns, so its presence marks the end of
        // loading.
        AccountScreensTest.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(notifications).getInt("new_notifications", -1));
        assertEquals(3, MainActivity.getAppNotificationDao(notifications).countOf());
        // Stored with the server's dates (UTC): 2030-03-01 09:00:00 closes "Maintenance".
        assertEquals(1898586000000L, MainActivity.getAppNotificationDao(notifications).queryForEq("notificationId", 2).get(0).closeDate.getTime());
        // Three notifications are stored, yet the list shows two, so the screen lists fewer than
        // it stores.
        assertEquals(2, list.getAdapter().getCount());

        // Measure and layout make the ListView create its child row views. Without them,
        // getChildAt(0) would have no row to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Maintenance", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("2024/03/01", ((TextView) list.getChildAt(0).findViewById(R.id.openDateTextView)).getText().toString());
        list.performItemClick(null, 0, 0);
        // Clicking a row starts the details screen. The test builds that screen from the started
        // intent so it gets the same extras.
        Intent intent = shadowOf(notifications).getNextStartedActivity();
        AppNotificationDetailsActivity details = Robolectric.buildActivity(AppNotificationDetailsActivity.class, intent).setup().get();
        assertEquals("The service stops on Sunday night.", ((TextView) details.findViewById(R.id.bodyTextView)).getText().toString());
    }

    @Test
    public void recycledRowOfANotificationWithoutOpenDateShowsNoDate() throws Exception {
        // Stored earlier without an open date (the server's date did not parse).
        AppNotificationObject undated = new AppNotificationObject();
        undated.notificationId = 4;
        undated.title = "Undated";
        // The row goes straight into the DAO and skips the fetch. It has no open date.
        undated.qualify = 1;
        MainActivity.getAppNotificationDao(org.robolectric.RuntimeEnvironment.getApplication()).create(undated);
        AppNotificationsActivity notifications = Robolectric.buildActivity(AppNotificationsActivity.class).setup().get();
        ListView list = notifications.findViewById(R.id.itemListView);
        AccountScreensTest.waitUntil(() -> list.getAdapter() != null);

        // First binds a new view for position 1, which shows a date. That same view is then reused
        // for position 0, the undated notification.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2024/03/01", ((TextView) row.findViewById(R.id.openDateTextView)).getText().toString());
        row = list.getAdapter().getView(0, row, list);
        assertEquals("Undated", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        // The reused view must clear the old date and show an empty string, not keep "2024/03/01".
        assertEquals("", ((TextView) row.findViewById(R.id.openDateTextView)).getText().toString());
    }
}
