/*
 * A StateStore that turns status messages into local broadcasts within the app process. getState
 * returns the status provider given at construction, setState does nothing, and
 * setStateWithMessage broadcasts only for status 1 or null. Each Intent carries the message as a
 * string extra under a fixed action, so receivers register with LocalBroadcastManager for that
 * action.
 */
package app.detect;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastNotifier implements StateStore {

    public static final String ACTION = StringDecoder.decode("EE6715ABD2FF2355BAD1CC");
    public static final String EXTRA_MESSAGE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("F3681FB7C8F83D48B5"));
    public final LocalBroadcastManager broadcaster;
    public final AppSource.IntegerConfig statusProvider;

    public BroadcastNotifier(Context context, AppSource.IntegerConfig statusProvider) {
        // LocalBroadcastManager delivers only to receivers registered in this process, not
        // system-wide.
        broadcaster = LocalBroadcastManager.getInstance(context);
        this.statusProvider = statusProvider;
    }

    @Override
    public AppSource.IntegerConfig getState() {
        return statusProvider;
    }

    @Override
    public void setState(Integer errorStatus) {
    }

    @Override
    public void setStateWithMessage(Integer errorStatus, String message) {
        // A null status is broadcast like status 1. This check has to come before the switch,
        // because switching on a null Integer throws a NullPointerException when it unboxes.
        if (errorStatus == null) {
            broadcastMessage(message);
            return;
        }

        switch (errorStatus) {
            // Status 0 sends nothing.
            case 0:
                break;
            case 1:
                broadcastMessage(message);
                break;
            default:
                // Other statuses only decode their strings; the values are not used.
                StringDecoder.decode("DC543C9DC5FD2F4C");
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("EF483296F8CB123C86F2E236C6DFDE521013CC205634"));
                break;
        }
    }

    public final void broadcastMessage(String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
