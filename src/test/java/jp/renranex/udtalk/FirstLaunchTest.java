/*
 * Runs the first launch path of a fresh install under Robolectric: agreement, initial settings,
 * language choice and the permission request. Each screen is reached through the intent that the
 * previous screen started, using the local next helper. The test then checks that a second start
 * opens nothing once setup is complete. A separate test checks that the back key cannot leave the
 * agreement screen.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started intent targets the expected screen. That screen is then
        // built from the same intent, so its extras arrive.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void freshInstallAgreesThenSavesNameAndLanguage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AgreementActivity agreement = next(main, AgreementActivity.class);

        agreement.findViewById(R.id.startButton).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(agreement).getBoolean("license_agreement", false));
        InitialSettingsActivity settings = next(agreement, InitialSettingsActivity.class);

        settings.findViewById(R.id.selectUsersLanguageButton).performClick();
        SelectLanguageActivity select = next(settings, SelectLanguageActivity.class);
        ListView list = select.findViewById(R.id.languageListView);
        // The clicked position is the index of "en-US" in the screen's own identifier list, so
        // this relies on the list rows being in that list's order.
        int row = select.mLocaleIdentifiers.indexOf("en-US");
        list.performItemClick(null, row, row);
        assertTrue(select.isFinishing());
        assertEquals("en-US", PreferenceManager.getDefaultSharedPreferences(select).getString("usersLocaleIdentifier", null));

        ((EditText) settings.findViewById(R.id.nameEditText)).setText("Hanako");
        settings.findViewById(R.id.startButton).performClick();
        // Drains the main looper so work posted by the start button finishes before the saved name
        // and language are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Hanako", PreferenceManager.getDefaultSharedPreferences(settings).getString("name", null));
        assertEquals("en-US", MainActivity.getUsersLocaleIdentifier(RuntimeEnvironment.getApplication()));

        // The start button asks for the permissions; once agreed, the home screen opens nothing.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the agreement and settings already stored, a new home screen starts no activity.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void backKeyDoesNotLeaveTheAgreement() {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // Sends both key down and key up, so either handler of back would run. The screen must
        // still not be finishing.
        agreement.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        agreement.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(agreement.isFinishing());
    }
}
