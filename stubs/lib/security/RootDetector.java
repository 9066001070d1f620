// Stands in for the root-detection library's detector: looks for su binaries and a Superuser app.
package security;

import android.content.Context;

import java.io.File;

public class RootDetector {
    private static final String[] PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};

    public RootDetector(Context context) {
    }

    public boolean isRooted() {
        for (String path : PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
