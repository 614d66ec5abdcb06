/*
 * Exercises the screens reached from a talk that deal with saved output. These are the past-log
 * screen that mails, shares and uploads a day's CSV, the audio recorder, file list and player, the
 * prompter, and the glasses view with its camera. Talks are opened and typed into with helpers
 * from TalkScreenTest, and each started intent becomes the next activity through next().
 * FileProvider keeps its roots in a static cache, so that cache is cleared before every test and
 * each test's folders are used. A custom shadow lets the camera take a null handler, so the camera
 * test can run its callbacks on the main looper.
 */
package jp.renranex.udtalk;

import static jp.renranex.udtalk.TalkScreenTest.openTalk;
import static jp.renranex.udtalk.TalkScreenTest.typeUtterance;
import static jp.renranex.udtalk.TalkScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.renranex.utils.AudioRecorder;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTextView;

@RunWith(RobolectricTestRunner.class)
public class LogsRecordingsAndViewsTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots in a static map, which would keep an earlier test's folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // Depends on the private field name sCache; if it is absent, getDeclaredField throws and
        // every test in the class fails here.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String alertMessage() {
        // Message text of the newest alert dialog, as a string.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void login(Activity activity, boolean sendMailDisabled) {
        // Stores a business login through the app's own preference editor: JSON info with the
        // account and SendMailDisabled flag, plus account and password.
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(activity).edit();
        SRLJSONObject info = new SRLJSONObject();
        info.put("account", "office@captions.example");
        info.put("SendMailDisabled", sendMailDisabled);
        editor.putString("businnes_login_info", info.toString());
        editor.putString("business_login_account", "office@captions.example");
        editor.putString("business_login_password", "office-pass");
        editor.commit();
    }

    @Test
    public void pastLogIsMailedSharedAndUploadedUnlessSendingIsDisabled() throws Exception {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "hello log");
        login(talk, false);
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_past_log));
        PastLogActivity pastLog = next(talk, PastLogActivity.class);
        // The loading day starts at 05:00, so 5 hours ago is on the day that holds the talk.
        ((CalendarView) pastLog.findViewById(R.id.calendarView)).setDate(System.currentTimeMillis() - 5 * 3600 * 1000);
        // File names use this yyyyMMdd day, taken from the date the screen derives from the
        // calendar.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(pastLog.dateFromCalender());

        pastLog.findViewById(R.id.sendMailButton).performClick();
        // Mail is wrapped in a chooser, so the real intent is its EXTRA_INTENT.
        Intent mail = shadowOf(pastLog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, files.size());
        // Four files are attached, and the first is the day's CSV.
        assertEquals("talk_" + day + ".csv", files.get(0).getLastPathSegment());
        String csv = new String(Files.readAllBytes(new File(talk.getExternalFilesDir("logs"), "talk_" + day + ".csv").toPath()), "UTF-8");
        // The CSV under the external logs folder is expected to hold the typed text in quotes.
        assertTrue(csv, csv.contains("\"hello log\""));
        // The subject is expected to contain at least the year of the day.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(day.substring(0, 4)));

        pastLog.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(pastLog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());

        pastLog.findViewById(R.id.sendMailToServerButton).performClick();
        // The upload is expected as a file under target/stubs/uploads in the account's folder,
        // with the same content as the local CSV.
        File uploaded = new File("target/stubs/uploads/office@captions.example/talk_" + day + ".csv");
        waitFor(() -> alertMessage().equals(talk.getString(R.string.message_upload_log_success)));
        assertEquals(csv, new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));

        login(talk, true);
        // Empties the queue of started screens so the null check below sees only what the disabled
        // buttons start.
        shadowOf(pastLog).clearNextStartedActivities();
        pastLog.findViewById(R.id.sendMailButton).performClick();
        assertEquals(talk.getString(R.string.message_not_allow_send_mail), alertMessage());
        pastLog.findViewById(R.id.shareButton).performClick();
        assertEquals(talk.getString(R.string.message_not_allow_sharing), alertMessage());
        assertNull(shadowOf(pastLog).getNextStartedActivity());
    }

    @Test
    public void recordingIsListedPlayedSharedAndDeleted() throws Exception {
        UtteranceActivity talk = openTalk();
        talk.findViewById(R.id.recordAudioButton).performClick();
        // The MediaRecorder is read by reflection from AudioRecorder's private _recorder field, to
        // get the output path its shadow recorded.
        java.lang.reflect.Field field = AudioRecorder.class.getDeclaredField("_recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(talk._audioRecorder);
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(path, path.startsWith(talk.getExternalFilesDir(null) + "/audioFiles/"));
        // The platform's encoder would fill the file; here the test does.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        // A second press stops recording, and the talk drops its recorder.
        talk.findViewById(R.id.recordAudioButton).performClick();
        assertNull(talk._audioRecorder);
        String name = new File(path).getName();

        AudioFilesActivity files = Robolectric.buildActivity(AudioFilesActivity.class).setup().get();
        ListView list = files.findViewById(R.id.audioFileListView);
        // The first row of the file list carries the recording's file name under "fileName".
        assertEquals(name, ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("fileName"));
        files.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_all));
        Intent shareAll = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing all attaches the one recording.
        assertEquals(1, shareAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Every data source is reported as 5000 ms long, so the player shows five seconds as its
        // total.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        list.performItemClick(null, 0, 0);
        Intent playIntent = shadowOf(files).getNextStartedActivityForResult().intent;
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, playIntent).setup().get();
        TextView time = player.findViewById(R.id.timeTextView);
        // Time is shown as elapsed over total, each as hours, minutes and seconds.
        assertEquals("00:00:00/00:00:05", time.getText().toString());
        player.findViewById(R.id.playAndStopButton).performClick();
        assertEquals(player.getString(R.string.button_audio_stop), ((TextView) player.findViewById(R.id.playAndStopButton)).getText().toString());
        SeekBar seekBar = player.findViewById(R.id.playingSeekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A drag to 3000 ms is simulated through the listener's three calls, and the display is
        // polled until the refresh shows the new position.
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 3000, true);
        seek.onStopTrackingTouch(seekBar);
        waitFor(() -> time.getText().toString().startsWith("00:00:03"));
        player.findViewById(R.id.playAndStopButton).performClick();
        assertEquals(player.getString(R.string.button_audio_play), ((TextView) player.findViewById(R.id.playAndStopButton)).getText().toString());

        player.findViewById(R.id.shareButton).performClick();
        // The chooser's inner intent carries a content URI from the app's FileProvider authority.
        Uri shared = shadowOf(player).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.renranex.udtalk.provider", shared.getAuthority());
        player.findViewById(R.id.delteButton).performClick();
        // Deleting asks for confirmation; after the positive button and an idle looper the file is
        // gone and the player finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void recordingThePlayerCannotLoadOpensAndPlaysNothing() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "audioFiles");
        dir.mkdirs();
        // A one-byte file in the folder the recorder uses.
        Files.write(new File(dir, "cut.m4a").toPath(), new byte[]{1});
        // The player knows no media in the file, as with a recording cut short.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class).putExtra("fileName", "cut.m4a");
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        TextView time = player.findViewById(R.id.timeTextView);
        // A file with no media info shows zero total time.
        assertEquals("00:00:00/00:00:00", time.getText().toString());
        SeekBar seekBar = player.findViewById(R.id.playingSeekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 3000, true);
        seek.onStopTrackingTouch(seekBar);
        // The refresh shows the position the player is at: none.
        waitFor(() -> time.getText().toString().equals("00:00:00/00:00:00"));
    }

    /** A finalized utterance as it arrives from a peer. */
    static SRLJSONObject utterance(String group, String text) {
        SRLJSONObject command = new SRLJSONObject();
        // The identifier is the group name plus ":000"; the timestamp is seconds since the epoch
        // with a fraction, stored as a string.
        String[][] values = {{"uniqueIdentifier", "peer"}, {"utteranceIdentifier", group + ":000"}, {"phase", "finalized"}, {"text", text},
                {"timestamp", String.valueOf(new Date().getTime() / 1000d)}, {"localeIdentifier", "en-US"}, {"language", "en"}};
        for (String[] value : values) {
            command.put(value[0], value[1]);
        }
        command.put("endOfUtterance", true);
        return command;
    }

    @Test
    public void prompterShowsTheNewestGroupsLarge() {
        HashMap<String, String> hostInfo = new HashMap<>();
        hostInfo.put("Name", "single");
        Intent intent = new Intent().putExtra("HostInfo", hostInfo).putExtra("text_size", 40f);
        PrompterActivity prompter = Robolectric.buildActivity(PrompterActivity.class, intent).setup().get();
        // Waits for the dialog the prompter shows on start to close before utterances are sent.
        waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        for (String text : new String[]{"one", "two", "three", "four"}) {
            prompter.onReceiveCommand(utterance(text, text));
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = prompter.findViewById(R.id.utteranceTextView);
        // Four groups arrive and only the newest three are expected on screen, separated by blank
        // lines.
        assertEquals("two\n\nthree\n\nfour", view.getText().toString());
        // The size is given in sp, so the view's pixel size divided by scaledDensity must give
        // back 40.
        assertEquals(40f, view.getTextSize() / prompter.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    static MotionEvent touch(long downTime, int action, float... xs) {
        // One pointer per x value, all at y 200, each pointer id equal to its index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void glassesViewShowsNewUtterancesAndKeepsItsFontSize() {
        UtteranceActivity talk = openTalk();
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_theater_mode));
        VRViewActivity glasses = next(talk, VRViewActivity.class);
        typeUtterance(talk, "over the camera");
        LinearLayout left = glasses.findViewById(R.id.utteranceViewLeft);
        LinearLayout right = glasses.findViewById(R.id.utteranceViewRight);
        assertEquals("over the camera", ((SRLTextView) left.getChildAt(0)).getText());
        // The same utterance is shown in the right view as well, as its one child.
        assertEquals(1, right.getChildCount());

        // Two fingers spreading apart make the text larger.
        long down = SystemClock.uptimeMillis();
        glasses.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 0));
        // The second pointer goes down at index 1, which is encoded into the action by the pointer
        // index shift.
        glasses.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200));
        // The second finger moves from 220 to 600 in steps of 20 while the first stays at 0,
        // widening the gap from 200 to 600.
        for (int x = 220; x <= 600; x += 20) {
            glasses.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 0, x));
        }
        glasses.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 600));
        shadowOf(Looper.getMainLooper()).idle();
        float size = ((SRLTextView) left.getChildAt(0)).getTextSize();
        // Text size is expected to exceed 15 pixels after the spread.
        assertTrue(String.valueOf(size), size > 15);

        glasses.finish();
        VRViewActivity reopened = Robolectric.buildActivity(VRViewActivity.class).setup().get();
        // A new glasses view, built with no intent, is expected to show text at the size left by
        // the pinch, so the size outlives the activity.
        assertEquals(size, ((SRLTextView) ((LinearLayout) reopened.findViewById(R.id.utteranceViewLeft)).getChildAt(0)).getTextSize(), 0.01);
    }

    /** Takes a null handler for the calling thread's looper, as the platform's camera does. */
    @Implements(CameraDeviceImpl.class)
    public static class ShadowCameraOnCallersLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // A null handler is replaced by one on the current thread's looper; on the main thread
            // the session callbacks then run when the test idles the main looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Test
    @Config(shadows = ShadowCameraOnCallersLooper.class)
    public void glassesViewOpensTheCameraAgainWhenShownAgain() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Registers one camera, id "0", with a single 4000x3000 output size so the glasses view
        // has a camera to open.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* BLOB, JPEG to the camera HAL */, new Size(4000, 3000)).build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", characteristics);
        UtteranceActivity talk = openTalk();
        talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_theater_mode));
        ActivityController<VRViewActivity> controller = Robolectric.buildActivity(VRViewActivity.class,
                shadowOf(talk).getNextStartedActivity()).setup();
        VRViewActivity glasses = controller.get();
        // Robolectric draws no TextureView, so the surfaces are handed over as a device's first draw does.
        TextureView left = glasses.findViewById(R.id.textureViewLeft);
        TextureView right = glasses.findViewById(R.id.textureViewRight);
        left.setSurfaceTexture(new SurfaceTexture(0));
        right.setSurfaceTexture(new SurfaceTexture(0));
        // The left listener is told a surface is ready at 640x480, which is expected to open the
        // camera once the looper runs.
        left.getSurfaceTextureListener().onSurfaceTextureAvailable(left.getSurfaceTexture(), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // mCameraDevice is read by reflection; non-null means the camera is open.
        assertNotNull(ReflectionHelpers.getField(glasses, "mCameraDevice"));

        // The surfaces outlive the pause, so their listener is not called again.
        controller.pause();
        // Pause releases the camera, and resume alone must reopen it because the surface listener
        // is not called again.
        assertNull(ReflectionHelpers.getField(glasses, "mCameraDevice"));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(glasses, "mCameraDevice"));
    }
}
