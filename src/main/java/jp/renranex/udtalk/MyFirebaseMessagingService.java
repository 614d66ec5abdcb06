/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages are only logged under the FMS tag,
 * and each new token is written to UDTPreferences under fcm_token.
 */
package jp.renranex.udtalk;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message){
        // String.valueOf logs the message object's string form, not its data payload fields.
        Log.d("FMS", String.valueOf(message));
    }

    /**
     * Keeps the device token the talk screen registers for new-utterance notifications.
     */
    @Override
    public void onNewToken(String token) {
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(this).edit();
        editor.putString("fcm_token", token);
        editor.commit();
    }
}
