/*
 * CheckTask that matches a package name taken from the installer config's category against two
 * built-in prefixes and a list of extra prefixes, and stores that outcome. It then asks
 * NativeBridge to check the extras, recording each finding as an event. The two outcomes become a
 * CheckResult, which goes through runTimed and then applyResult.
 */
package app.detect;

import android.content.Context;

public class InstallerCheck extends CheckTask {

    public static final String PACKAGE_PREFIX = StringDecoder.decode("D94934D6F6D2186E9BFEE77BC4D3DF585909D2");
    public static final String PACKAGE_PREFIX_ALT = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("D94934D6FFC91D6B91FEAD34C2C6DC5D420CD024"));
    public final AppInfoHolder installerConfig;

    public InstallerCheck(
            EventReporter eventReporter, BitFlags settings, StateStore sessionState,
            AppInfoHolder installerConfig) {
        super(eventReporter, settings, sessionState);
        this.installerConfig = installerConfig;
    }

    private CheckResult buildResult(Context context) {
        // The prefix outcome is stored before the native check runs, and both checks always run.
        boolean primaryAllowed = checkPrimaryPackage();
        storeEnabled(primaryAllowed);

        boolean installerMissing = checkInstallerPackages(context);

        // The second argument is true only when the native layer reported nothing.
        return new CheckResult(primaryAllowed, installerMissing, true);
    }

    public final boolean checkInstallerPackages(Context context) {
        // A non-null return is the offending value. It is recorded as an event and the check
        // fails, while null means the check passes.
        String mOffendingPackage = NativeBridge.getNativeToken(
                context, installerConfig.getExtras());
        if (mOffendingPackage != null) {
            addEvent(StringDecoder.decode(
                    "CF48369EF1D51F7595FBCA3BC1C2D0505C06C1395C740DA9915920D22834998CCC43"),
                    mOffendingPackage);
            return false;
        } else {
            return true;
        }
    }

    public final boolean matchesPackage(String mModuleName) {
        // A null name is replaced with fixed text so that startsWith is never called on null.
        if (mModuleName == null) {
            mModuleName = StringDecoder.decode("DB423B");
        }

        boolean mPrimaryMatch = startsWithPrefix(mModuleName, PACKAGE_PREFIX);
        boolean mAlternateMatch = startsWithPrefix(mModuleName, PACKAGE_PREFIX_ALT);
        boolean mExtrasMatch = false;

        String[] mExtras = installerConfig.getExtras();
        // Every extra prefix is tried, with no early exit. An empty-string prefix matches any
        // name, because startsWith("") is always true.
        for (String mExtraPrefix : mExtras) {
            mExtrasMatch |= startsWithPrefix(mModuleName, mExtraPrefix);
        }
        boolean mValid = mPrimaryMatch || mAlternateMatch || mExtrasMatch;
        // Only a name that matches none of the prefixes is recorded, together with the name
        // itself.
        if (!mValid) {
            addEvent(
                  StringDecoder.xorWithKey(
                          StringDecoder.hexToBytes(
                              "CF48369EF1D51F7595FBCA3BC1C2D0505C06C1395C740DA9915920D2")),
                    mModuleName);
        }
        return mValid;
    }

    public final boolean startsWithPrefix(String mModuleName, String mPrefix) {
        return mModuleName.startsWith(mPrefix);
    }

    public final boolean checkPrimaryPackage() {
        String mPrimaryPackage = installerConfig.getCategory();
        return matchesPackage(mPrimaryPackage);
    }

    public void runAsync(Context context) {
        // runTimed runs the build step and hands its CheckResult to the base class's applyResult.
        super.applyResult(runTimed(() -> buildResult(context)));
    }

    @Override
    public void run2(Context context) {
      runAsync(context);
    }
}
