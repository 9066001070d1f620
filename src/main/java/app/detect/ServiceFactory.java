/*
 * Creates an InstallIdentity and a SettingsStore from one context. Despite the field names,
 * getDeviceStore returns the SettingsStore and getPreferences returns the InstallIdentity.
 */
package app.detect;

import android.content.Context;

public class ServiceFactory {
    public final SettingsStore preferences;
    public final InstallIdentity deviceStore;

    public ServiceFactory(Context context) {
        deviceStore = new InstallIdentity(context);
        preferences = new SettingsStore(context);
    }

    public SettingsStore getDeviceStore() {
        return preferences;
    }

    public InstallIdentity getPreferences() {
        return deviceStore;
    }
}
