// Stands in for the tamper-check library's start: runs the checks this host can make (su binaries,
// an attached debugger, the expected package name) and tells the registered listeners.
package security;

import android.content.Context;
import android.os.Debug;

public class RootDetection {

    public static void initialize(Context context, AppEnvironment environment) {
        for (RootChecker.RootCheckListener listener : RootChecker.LISTENERS) {
            if (new RootDetector(context).isRooted()) {
                listener.onRootDetected();
            }
            if (Debug.isDebuggerConnected()) {
                listener.onDebuggerDetected();
            }
            if (!context.getPackageName().equals(environment.packageName)) {
                listener.onTamperDetected();
            }
        }
    }
}
