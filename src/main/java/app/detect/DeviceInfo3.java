/*
 * Gathers device facts once, in the constructor, and stores each one in a final field that a
 * getter returns. The facts come from a permission-gated BiometricManager, a KeyguardChecker, a
 * HardwareDescriptor, a Settings.Global value, Play Services availability, a lookup of one
 * installed package, the security patch level, three values read through CommandRunner, the first
 * line of a file and two reflected static boolean methods. Most readers catch their failures and
 * return fixed fallback text instead, so the constructor finishes even on restricted devices.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceInfo3 {

    public static final String UNKNOWN = StringDecoder.decode("DF542B97E5");
    public final HardwareDescriptor hardwareInfo;
    public final KeyguardChecker securityInfo;
    public final BiometricManager biometrics;
    public final boolean globalSettingEnabled;
    public final boolean playServicesAvailable;
    public final boolean rootManagerInstalled;
    public final String securityPatch;
    public final String manufacturer;
    public final String buildFingerprint;
    public final String buildType;
    public final String fileStatus;
    public final String systemBuild;
    public final String devBuild;

    public DeviceInfo3(Context context) {
        // && binds tighter than ||, so the first permission counts only on P and above, while the
        // second permission is enough on any version. Example: on API 27 with only the first
        // permission granted, the result is false and biometrics stays null.
        boolean hasBiometricPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.checkSelfPermission(StringDecoder.decode("DB483D8AF8D5183284F2F138DBC5C2555F099B05605F0184AD640EF23207A4A6")) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(StringDecoder.decode("DB483D8AF8D5183284F2F138DBC5C2555F099B05605F0180AD6504F23405BFACF472")) == PackageManager.PERMISSION_GRANTED;

        // A null manager makes getBiometricStatus return null.
        this.biometrics = hasBiometricPermission ? BiometricManager.from(context) : null;
        this.securityInfo = KeyguardChecker.create(context);
        this.hardwareInfo = new HardwareDescriptor(context);
        this.globalSettingEnabled = checkGlobalSetting(context);
        this.playServicesAvailable = checkPlayServices(context);
        this.rootManagerInstalled = checkRootManager(context);
        this.securityPatch = readSecurityPatch();
        this.manufacturer = readManufacturer();
        this.buildFingerprint = readBuildFingerprint();
        this.buildType = readBuildType();
        this.fileStatus = readFileStatus();
        this.systemBuild = invokeBooleanMethod(StringDecoder.decode("D3550ABDDBD512698CD2ED34D0DAD458"));
        this.devBuild = invokeBooleanMethod(StringDecoder.decode("D3550ABDDBD512698CD2ED33DDC4D25954"));
    }

    public final int readGlobalSetting(Context mContext) {
        String mKey = StringDecoder.decode("DB423BA7F2D21D7E98F2E7");
        // Returns 0 when the setting is absent.
        return Settings.Global.getInt(mContext.getContentResolver(), mKey, 0);
    }

    public final boolean checkGlobalSetting(Context context) {
        // Only exactly 1 counts as enabled. A value of 2, or the default 0, gives false.
        return readGlobalSetting(context) == 1;
    }

    /**
     * Returns true only if the package manager finds the named package. A missing package throws
     * NameNotFoundException and gives false, and a null context also gives false.
     */
    public final boolean checkRootManager(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager mPackageManager = context.getPackageManager();
            PackageInfo mInfo = mPackageManager.getPackageInfo(
                    StringDecoder.decode("D94934D6FFC91D6B91FEAD3DC5DFD5"),
                    PackageManager.GET_META_DATA
            );
            return mInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final boolean checkPlayServices(Context context) {
        GoogleApiAvailability mAvailability = GoogleApiAvailability.getInstance();
        int mStatus = mAvailability.isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts. Every other status, such as an update being required, gives false.
        return mStatus == ConnectionResult.SUCCESS;
    }

    public final String readSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public final String readManufacturer() {
        return readSystemProperty(StringDecoder.decode("DD432D88E5D30C3C86F8AD37C7DFDD581E14D03C5A742BBE"));
    }

    public final String readBuildFingerprint() {
        return readSystemProperty(StringDecoder.decode("DD432D9DF9DA136E97F2"));
    }

    public final String readBuildType() {
        return readSystemProperty(StringDecoder.decode("DD432D88E5D30C3C86F8AD37DDD9C5124302D9395D6F26"));
    }

    /**
     * Only the first line of the file is read. An empty file, a line with the first marker, a line
     * with the second marker, any other line and a read failure each map to a different fixed
     * text.
     */
    public final String readFileStatus() {
        File mStatusFile = new File(StringDecoder.decode("9555208BB8DA0F3387F2EF3CDCC3C9135509D33F41793B"));

        try (BufferedReader mReader = new BufferedReader(new FileReader(mStatusFile))) {
            String mLine = mReader.readLine();
            if (mLine == null) {
                 return StringDecoder.xorWithKey(
                         StringDecoder.hexToBytes("D449379D"));
            }

            // The markers are checked in order, so a line that contains both markers is classified
            // by the first one.
            if (mLine.contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("8A")))) {
                return StringDecoder.xorWithKey(
                        StringDecoder.hexToBytes("CA432B95FECF0F7582F2"));
            } else if (mLine.contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("8B")))) {
                return StringDecoder.xorWithKey(
                        StringDecoder.hexToBytes("DF483F97E5DF157293"));
            } else {
                return StringDecoder.xorWithKey(
                        StringDecoder.hexToBytes("CF483296F8CB12"));
            }
        } catch (IOException e) {
            return StringDecoder.xorWithKey(StringDecoder.hexToBytes("DF542B97E5"));
        }
    }

    @SuppressLint("PrivateApi")
    public final String invokeBooleanMethod(String mName) {
        String mTypeName = StringDecoder.decode("DB483D8AF8D518329BE4AD06F7FAD852451F");
        try {
            Class<?> mBuildClass = Class.forName(mTypeName);
            Method mMethod = mBuildClass.getMethod(mName);
            // The receiver is null because the method is static.
            Boolean mResult = (Boolean) mMethod.invoke(null);
            return String.valueOf(mResult.booleanValue());
        } catch (Exception | Error e) {
            return StringDecoder.decode("DF542B97E5");
        }
    }

    /**
     * Reads a value through {@link CommandRunner}, with fallbacks for an empty result or a failure.
     */
    public final String readSystemProperty(String key) {
        // A non-empty value is returned as it is. A null or empty value gives one fallback text,
        // and any exception gives the same decoded value that UNKNOWN holds.
        try {
            String mValue = CommandRunner.run(key);
            if (mValue != null && !mValue.isEmpty()) {
                return mValue;
            } else {
                return StringDecoder.decode("D449379D");
            }

        } catch (Exception e) {
            return StringDecoder.decode("DF542B97E5");
        }
    }

    public String getHardwareDetails() {
        // Asks the descriptor again on every call, so the text is not cached.
        HardwareDescriptor.HardwareInfo info = hardwareInfo.getInfo();
        return info.toString();
    }

    /**
     * Returns null when biometrics was not set up or the query throws SecurityException. Weak
     * biometrics are queried: hardware unavailable and no hardware share one text, no enrolment
     * has its own text, and any other code maps to UNKNOWN.
     */
    public String getBiometricStatus() {
        if (biometrics == null) return null;

        try {
            int mStatus = biometrics.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            String mText = switch (mStatus) {
                case BiometricManager.BIOMETRIC_SUCCESS -> StringDecoder.decode("DB452D91E1D9");
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                     BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> StringDecoder.decode("D4491199E5D80B7D86F2");
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> StringDecoder.decode("D449379DD2D20E7398FBE631");
                default -> UNKNOWN;
            };
            return mText;
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getSecurityInfoText() {
        // A null checker gives UNKNOWN rather than either of the two secure or insecure texts.
        if (securityInfo == null) return UNKNOWN;

        String mText = securityInfo.isSecure()
                ? StringDecoder.decode("D6493A93F2D8")
                : StringDecoder.decode("CF483597F4D71978");
        return mText;
    }

    public String getGlobalSettingText() {
        // Renders the stored boolean as "true" or "false".
        return String.valueOf(globalSettingEnabled);
    }

    public boolean getRootManagerInstalled() {
        return rootManagerInstalled;
    }

    public boolean getPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public String getSecurityPatch() {
        return securityPatch;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getBuildFingerprint() {
        return buildFingerprint;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public String getSystemBuild() {
        return systemBuild;
    }

    public String getDevBuild() {
        return devBuild;
    }
}
