// Stands in for the tamper-check library's threat listener: a registered listener is told of each
// threat that RootDetection finds.
package security;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RootChecker {

    public interface RootCheckListener {
        void onRootDetected();
        void onDebuggerDetected();
        void onEmulatorDetected();
        void onTamperDetected();
        void onUntrustedInstallationSourceDetected();
        void onHookDetected();
        void onDeviceBindingDetected();
        void onObfuscationIssuesDetected();
    }

    static final List<RootCheckListener> LISTENERS = new CopyOnWriteArrayList<>();

    public RootChecker(Context context) {
    }

    public void setListener(RootCheckListener listener) {
        LISTENERS.add(listener);
    }
}
