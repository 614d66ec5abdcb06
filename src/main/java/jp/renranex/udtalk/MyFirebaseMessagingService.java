package jp.renranex.udtalk;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Messages are only logged under the "FMS" tag; nothing else happens.
     */
    @Override
    public void onMessageReceived(RemoteMessage message){
        Log.d("FMS", String.valueOf(message));
    }
}
