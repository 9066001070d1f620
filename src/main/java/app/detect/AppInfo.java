/*
 * Holds process-wide identity values that are gathered once: an instance id, two stored
 * identifiers, the package name with its signature hash and installer, the SDK version and a text
 * source. These values are exposed through SecurityConfig getters. getInstance builds the single
 * shared instance lazily, and every later call returns it. Several getters return fields whose
 * names do not match them, so check the mapping here before relying on a name.
 */
package app.detect;

import android.content.Context;

import app.env.AppEnvironment;

public class AppInfo implements SecurityConfig {

    public final AppInfoHolder packageInfo;
    public final EventLog cache;
    public final String deviceId;
    public final String clientId;
    public final String appVersion;
    public final String sdkVersion;
    public final TextSource storage;
    /**
     * volatile is required for the double-checked locking in getInstance; without it, another
     * thread could see a non-null reference before the constructor's writes are visible.
     */
    public static volatile AppInfo instance;

    /**
     * The parameter order differs from the field order. getInstance passes the install identity's
     * deviceId as clientId, the settings store's stored value as appVersion, and the instance id
     * as deviceId.
     */
    public AppInfo(String clientId, String appVersion, String deviceId, AppInfoHolder packageInfo, String sdkVersion, TextSource storage) {
        this.clientId = clientId;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.packageInfo = packageInfo;
        this.sdkVersion = sdkVersion;
        this.storage = storage;
        // Each instance creates its own new EventLog, and getPolicy returns it.
        this.cache = new EventLog();
    }

    /**
     * The arguments are read only by the call that creates the instance; once instance is set,
     * later calls return it whatever context or config they pass.
     */
    public static AppInfo getInstance(ServiceFactory serviceFactory, AppEnvironment env, Context context, AppSource.PackageListConfig packageListConfig) {
        // Double-checked locking on the shared instance.
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    String token = DeviceId.getInstanceId();
                    StorageSources textSource = StorageSources.instance.create(context);
                    String hash = PackageInspector.getSignatureHash(context);
                    String installer = PackageInspector.getInstallerPackage(context);
                    AppInfoHolder packageInfo = new AppInfoHolder(context.getPackageName(),
                            packageListConfig, hash, installer);
                    InstallIdentity deviceStore = serviceFactory.getPreferences();
                    instance = new AppInfo(deviceStore.deviceId, serviceFactory.getDeviceStore().getStoredValue(), token, packageInfo, env.getSdkVersion(), textSource);
                }
            }
        }
        return instance;
    }

    @Override
    public EventLog getPolicy() {
        return cache;
    }

    @Override
    public AppInfoHolder getHashConfig() {
        return packageInfo;
    }

    /**
     * The getters are mismatched: getSignature returns the instance id, getToken the install
     * identity's id, getServerUrl the stored settings value, and getKeyAlias the SDK version.
     */
    @Override
    public String getSignature() {
        return deviceId;
    }

    @Override
    public TextSource getReporter() {
        return storage;
    }

    @Override
    public String getKeyAlias() {
        return sdkVersion;
    }

    @Override
    public String getServerUrl() {
        return appVersion;
    }

    @Override
    public String getToken() {
        return clientId;
    }
}
