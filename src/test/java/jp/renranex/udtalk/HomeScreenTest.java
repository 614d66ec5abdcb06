/*
 * Drives MainActivity under Robolectric to check the home list. The tests cover which rows appear
 * for the stored preferences, which screen and HostInfo map each row opens, and how talks
 * announced by a RoomTalkAdvertiser on the loopback network appear and vanish. Each test starts
 * the activity through start(), which keeps the controller in _controller so close() can tear it
 * down. The static sharingUserInfoDictionary is cleared both before and after each test, so one
 * test's value never reaches the next. The helpers find rows by their "Name" value, and waitFor
 * idles the main looper while results from network threads arrive.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jp.renranex.db.UtteranceObject;
import jp.renranex.utils.RoomTalkAdvertiser;
import jp.renranex.utils.RoomTalkServer;
import jp.renranex.utils.SRLJSONObject;

/**
 * The home list (MainActivity's hostListView): its rows by state, the talk each row opens, and
 * the talks found on the local network (loopback only, see roomtalk.multicast.address in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Default preferences of the test application; tests write to them before start() so
     * MainActivity builds its rows from the seeded state.
     */
    SharedPreferences _preferences;
    /**
     * Controller of the activity most recently built by start(); it stays null in tests that never
     * call start(), which is why close() checks it.
     */
    ActivityController<MainActivity> _controller;

    @Before
    public void agree() {
        _preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        _preferences.edit().putBoolean("license_agreement", true).commit();
        // The field is static, so it would otherwise keep a value set by an earlier test in the
        // same JVM.
        MainActivity.sharingUserInfoDictionary = null;
    }

    @After
    public void close() {
        if (_controller != null) {
            // Takes the activity through pause, stop and destroy so the next test begins with a
            // freshly created activity.
            _controller.pause().stop().destroy();
        }
        MainActivity.sharingUserInfoDictionary = null;
    }

    MainActivity start() {
        // setup() runs create, start, resume and makes the activity visible, so rows read right
        // after this call are the ones built on first show.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        return _controller.get();
    }

    static ListView list(MainActivity main) {
        return main.findViewById(R.id.hostListView);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<String> names(MainActivity main) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list(main).getCount(); i++) {
            names.add(((HashMap<String, String>) list(main).getItemAtPosition(i)).get("Name"));
        }
        return names;
    }

    static void click(MainActivity main, String name) {
        // The first row with that name is clicked, and its position is passed both as position and
        // as id.
        int row = names(main).indexOf(name);
        list(main).performItemClick(null, row, row);
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, String> openedHostInfo(MainActivity main) {
        // Consumes one intent from the activity's queue of started screens and requires it to
        // start UtteranceActivity, so each call checks one opened talk.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UtteranceActivity.class.getName(), intent.getComponent().getClassName());
        return (HashMap<String, String>) intent.getSerializableExtra("HostInfo");
    }

    static void answer(String text) {
        // The newest dialog's view must be an EditText; the text is typed, the positive button
        // pressed, and the looper run so work posted by the handler finishes before the caller
        // checks results.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, idling the main looper each round
        // so callbacks posted from other threads run; the final assert fails the test on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void rowsFollowTheState() {
        // A fresh install is expected to show the four fixed rows and none of the three rows that
        // depend on stored talks or a user ID.
        ArrayList<String> names = names(start());
        assertTrue(names.contains("single") && names.contains("qrcode") && names.contains("new_talk") && names.contains("pair"));
        assertFalse(names.contains("recent_sharing") || names.contains("user_id_info") || names.contains("custom_talk"));
        // The first activity is destroyed here so the second start() reads the preferences written
        // below; close() then tears down only the second.
        _controller.pause().stop().destroy();

        // Seeds a recent talk, a sharing user ID and one custom talk as JSON strings, each
        // expected to add its own row.
        _preferences.edit()
                .putString("recentSharingUserInfoDictionary", "{\"talkId\":\"t1\",\"userName\":\"Class/a\"}")
                .putString("sharingUserInfoDictionary", "{\"users\":{\"id\":\"u42\"}}")
                .putString("customTalks", "[{\"talkName\":\"Lesson\",\"talkIdentifier\":\"c1\"}]").commit();
        names = names(start());
        assertTrue(names.contains("recent_sharing") && names.contains("user_id_info") && names.contains("custom_talk"));
    }

    @SuppressWarnings("unchecked")
    static boolean markedNew(MainActivity main, String name) {
        // A row counts as new when its map has the key "new", whatever its value.
        return ((HashMap<String, String>) list(main).getItemAtPosition(names(main).indexOf(name))).containsKey("new");
    }

    @Test
    public void newNotificationsAreMarkedUntilTheListIsOpened() throws Exception {
        MainActivity main = start();
        // The mark depends on notifications loaded in the background, so the test polls rather
        // than checking at once.
        waitFor(() -> markedNew(main, "app_notifications"));
        // Of the three on the server, the draft is not shown.
        assertEquals(2, _preferences.getInt("new_notifications", 0));
        click(main, "app_notifications");
        AppNotificationsActivity notifications = Robolectric.buildActivity(AppNotificationsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the notifications list has an adapter, meaning the screen has shown its
        // items.
        waitFor(() -> ((ListView) notifications.findViewById(R.id.itemListView)).getAdapter() != null);
        // Pause then resume makes the home screen refresh its rows as on returning from the
        // notifications screen, and the mark is expected to be gone.
        _controller.pause().resume();
        assertFalse(markedNew(main, "app_notifications"));
    }

    @Test
    public void rowsOpenTheTalkScreenWithTheirHostInfo() {
        MainActivity main = start();
        click(main, "single");
        // The single row starts the talk screen with its own row map as HostInfo.
        assertEquals("single", openedHostInfo(main).get("Name"));

        click(main, "qrcode");
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera result carries the scanned text, a JSON object with talkId and entryKey,
        // handed back as the camera screen would.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("Text", "{\"talkId\":\"t7\",\"entryKey\":\"k\"}"));
        HashMap<String, String> joined = openedHostInfo(main);
        assertEquals("qrcode", joined.get("Name"));
        assertTrue(joined.get("sharingTalkInfoDictionary").contains("t7"));
        // The scanned talk is passed on in HostInfo and also stored as the recent talk, the source
        // of the recent_sharing row.
        assertTrue(_preferences.getString("recentSharingUserInfoDictionary", "").contains("t7"));

        click(main, "new_talk");
        answer("Lesson");
        click(main, "custom_talk");
        HashMap<String, String> hostInfo = openedHostInfo(main);
        assertEquals("custom_talk", hostInfo.get("Name"));
        // Naming a new talk adds a custom_talk row whose talkIdentifier has 36 characters, the
        // length of a UUID in its standard text form.
        assertEquals(36, hostInfo.get("talkIdentifier").length());

        int row = names(main).indexOf("custom_talk");
        // A long click asks for confirmation; after the positive button and an idle looper the
        // custom row is expected to be gone.
        list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(names(main).contains("custom_talk"));
    }

    /** An advertiser of the talk "Meeting" on port 50123, not yet started. */
    static RoomTalkAdvertiser advertiser(String password) {
        RoomTalkAdvertiser advertiser = new RoomTalkAdvertiser();
        // Uses the same protocol constant as MainActivity so the home screen recognizes these
        // announcements.
        advertiser.setProrocol(MainActivity.ROOM_TALK_PROTOCOL);
        advertiser.regist("Meeting", "tablet", "", 50123, password);
        return advertiser;
    }

    @Test
    public void talkFoundOnTheNetworkAsksForItsPassword() throws Exception {
        RoomTalkAdvertiser advertiser = advertiser("secret");
        MainActivity main = start();
        // The try/finally stops the advertiser even when an assertion fails, so no announcements
        // reach later tests.
        advertiser.start(null);
        try {
            waitFor(() -> names(main).contains("Meeting"));
            click(main, "Meeting");
            answer("guess");
            assertNull(shadowOf(main).getNextStartedActivity());
            // A wrong password starts no screen and shows the cannot-join message instead.
            assertEquals(main.getString(R.string.message_can_not_join_talk), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            click(main, "Meeting");
            answer("secret");
            HashMap<String, String> hostInfo = openedHostInfo(main);
            // HostInfo carries the advertiser's loopback address and its port as a string.
            assertEquals("127.0.0.1", hostInfo.get("Address"));
            assertEquals("50123", hostInfo.get("PortNo"));
        } finally {
            advertiser.stop();
        }
    }

    @Test
    public void talksFoundOnTheNetworkFollowTheAnnouncedHosts() throws Exception {
        RoomTalkAdvertiser advertiser = advertiser("");
        MainActivity main = start();
        advertiser.start(null);
        try {
            waitFor(() -> names(main).contains("Meeting"));
            // A second talk registered on the running advertiser is expected to get its own row
            // without a restart.
            advertiser.regist("Lesson", "tablet", "", 50124, "");
            waitFor(() -> names(main).contains("Lesson"));
            // The announcement then carries no hosts at all.
            advertiser.deleteAll();
            // Network rows follow the latest announcement, so an empty one removes both.
            waitFor(() -> !names(main).contains("Meeting") && !names(main).contains("Lesson"));
        } finally {
            advertiser.stop();
        }
    }

    @Test
    public void hostedTalkIsJoinedAndItsCommandsReachThePeer() throws Exception {
        // With server_mode on, MainActivity hosts a talk listed under the stored user name.
        _preferences.edit().putBoolean("server_mode", true).putString("name", "Hanako").commit();
        MainActivity main = start();
        waitFor(() -> names(main).contains("Hanako"));
        click(main, "single");
        // The single row's talk screen acts as the host's own client; its controller is kept so
        // finally can destroy it.
        ActivityController<UtteranceActivity> host = Robolectric.buildActivity(UtteranceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        click(main, "Hanako");
        // A different unique identifier is stored before the guest screen is created so the two
        // clients differ; the lock check below expects this identifier.
        _preferences.edit().putString("uniqueIdentifier", "guest").commit();
        ActivityController<UtteranceActivity> guest = Robolectric.buildActivity(UtteranceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        try {
            // Both screens must be connected to the activity's server before the command is sent,
            // or the guest could miss it.
            waitFor(() -> main._roomTalkServer.getRoomTalkClients().size() == 2);
            UtteranceObject utterance = host.get().newUtteranceObject("g1:0");
            utterance.text = "Hello";
            // A host utterance posted with "direct" is expected in the guest's map under the same
            // identifier, with the object under "command".
            host.get().postCommand(host.get().commandFromObject(utterance, "direct"));
            waitFor(() -> guest.get().getUtteranceHashMap().containsKey("g1:0"));
            assertEquals("Hello", ((UtteranceObject) guest.get().getUtteranceHashMap().get("g1:0").get("command")).text);

            // A one-element array lets the anonymous delegate set a flag that the polling lambda
            // can read.
            boolean[] locked = {false};
            guest.get().lockUtterance("g1:0", new RoomTalkActivity.LockUtteranceDelegate() {
                @Override
                public void onLockedUtterance(SRLJSONObject jsonObject) {
                    locked[0] = true;
                }
            });
            // Passes only when the guest got its callback and the host records the guest's
            // identifier as the holder of g1:0.
            waitFor(() -> locked[0] && "guest".equals(host.get().getLockedUtteranceIdentifier().get("g1:0")));
        } finally {
            host.pause().stop().destroy();
            guest.pause().stop().destroy();
        }
    }

    @Test
    public void hostingOnAPortInUseEndsWithoutACrash() throws Exception {
        // The group's handler captures any uncaught exception thrown on a thread in the group
        // instead of leaving it to the default handler.
        Throwable[] crash = {null};
        ThreadGroup hosting = new ThreadGroup("hosting") {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        };
        // Another socket already holds this port, so the server's own bind must fail;
        // try-with-resources keeps it bound until the server's threads have ended.
        try (ServerSocket other = new ServerSocket(0)) {
            // The server's accept thread joins the group of the thread that starts it.
            Thread starter = new Thread(hosting, () -> new RoomTalkServer().startRoomTalkServer(other.getLocalPort()));
            starter.start();
            starter.join();
            // Waits for every thread in the group to end; an uncaught exception on the accept
            // thread would be captured by the group's handler.
            waitFor(() -> hosting.activeCount() == 0);
        }
        // Null means the failed bind ended the threads without an uncaught exception.
        assertNull(crash[0]);
    }
}
