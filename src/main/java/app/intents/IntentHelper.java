/*
 * Reports whether any broadcast receiver on the device matches an intent, by asking the package
 * manager with no query flags.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentHelper {
    public static boolean hasBroadcastReceiver(Context context, Intent intent) {
        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return pkgAppsList != null && pkgAppsList.size() > 0;
    }
}
