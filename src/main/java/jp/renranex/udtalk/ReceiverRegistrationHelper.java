/*
 * Static pass-throughs that hand a permission check or a flagged receiver registration to the
 * given activity and return the activity's result unchanged. VRViewActivity calls the flagged
 * overload only inside its own SDK_INT test and uses the plain two-argument call otherwise.
 */
package jp.renranex.udtalk;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/*
  Wrappers for API calls that callers only make after checking the API level themselves.
 */
public final class ReceiverRegistrationHelper {

    public static int checkSelfPermission(UtteranceActivity activity, final String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static Intent registerReceiver(final UtteranceGroupActivity activity,
                                          final BroadcastReceiver receiver,
                                          final IntentFilter filter,
                                          final int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * The flags value is forwarded as given; VRViewActivity passes Context.RECEIVER_EXPORTED here.
     */
    public static Intent registerReceiver(final VRViewActivity activity,
                                          final BroadcastReceiver receiver,
                                          final IntentFilter filter,
                                          final int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
