/*
 * FlagHandler check that inspects the app's signing certificates, its package name, a global
 * setting on older Android, two native lookups and an AppSource key name. It records each finding
 * through addEvent or addCertificate. buildResult folds the findings into two booleans, inverted
 * so that true means passed, and runTimed hands the resulting CheckResult to applyResult.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.util.SecureBytes;

public final class SignatureCheck extends FlagHandler {

    public final AppInfoHolder checkConfig;
    public final AppSource config;

    public SignatureCheck(EventReporter eventReporter, BitFlags settings, StateStore sessionState,
                          AppInfoHolder checkConfig, AppSource config) {
        super(eventReporter, settings, sessionState);
        this.checkConfig = checkConfig;
        this.config = config;
    }

    private CheckResult buildResult(Context context) {
        // The setting result is stored as flag B, but it is not part of the returned result.
        boolean settingEnabled = isGlobalSettingEnabledLegacy(context);
        storeFlagB(settingEnabled);

        Signature[] mSignatures = getSignatures(context);
        boolean flagA = checkSignatureArray(mSignatures);
        // Flag A is stored before the package-name result is ORed in, so the stored flag reflects
        // the signatures only.
        storeFlagA(flagA);

        String packageName = context.getPackageName();
        boolean invalidPackage = checkPackageName(context, packageName);
        flagA |= invalidPackage;

        boolean nativeMismatch = checkInstallers(context);
        // The non-short-circuit | makes the malicious-package lookup run, and record its event,
        // even when the installer check already found something.
        boolean malicious = nativeMismatch | checkMaliciousPackages(context);

        boolean hasReportedValue = reportConfigValue();
        boolean flagB = malicious | hasReportedValue;

        // When no check finds anything, both values are false, so the result is CheckResult(true,
        // true, true).
        return new CheckResult(!flagA, !flagB, true);
    }

    public final boolean reportConfigValue() {
        // A non-null key name is recorded as an event and counts as a finding.
        String configValue = config.getKeyName();
        if (configValue != null) {
            addEvent(StringDecoder.decode("C94232B1F9C8197B86FEF72CF1D9DC4C4208D839407F3A"), configValue);
            return true;
        }
        return false;
    }

    public final boolean checkSignatureArray(Signature[] mSignatures) {
        // The check passes only when there is exactly one signature and it matches. Zero
        // signatures or two or more are always reported as a mismatch.
        if (mSignatures.length == 1 && matchesSignature(mSignatures[0])) {
            return false;
        } else {
            // Each signature's hash and certificate are recorded. A failure on one entry is
            // swallowed so the remaining entries are still recorded.
            for (Signature mSignature : mSignatures) {
                try {
                    String mHash = hashSignature(mSignature);
                    addEvent(StringDecoder.decode("D2472AB1F9CA1D709DF3D03CD5D8D0484515D0145A7D3BB590"), mHash);

                    X509Certificate mCert = toCertificate(mSignature);
                    addCertificate(StringDecoder.decode("D9432B8CFEDA157F95E3E61CDCD0DE"), mCert);
                } catch (Exception ignored) { }
            }
            return true;
        }
    }

    public final Signature[] getSignatures(Context mContext) {
        try {
            PackageInfo mPackageInfo = getPackageInfo2(mContext);
            //noinspection deprecation
            return mPackageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the empty array makes checkSignatureArray report a
            // mismatch.
            return new Signature[0];
        }
    }

    /**
     * Queries this app's own package, including its signatures.
     */
    public final PackageInfo getPackageInfo2(Context mContext) throws PackageManager.NameNotFoundException {
        String mPackageName = mContext.getPackageName();
        @SuppressLint("PackageManagerGetSignatures")
        PackageInfo mPackageInfo = mContext.getPackageManager().getPackageInfo(
                mPackageName, PackageManager.GET_SIGNATURES);
        return mPackageInfo;
    }

    // Asks the native layer to check the expected package names and reports its finding.
    public final boolean checkInstallers(Context mContext) {
        String mInstallers = NativeBridge.getNativeHash(mContext, checkConfig.getValues());
        // A non-null native answer is recorded as an event and counts as a finding.
        if (mInstallers != null) {
            addEvent(StringDecoder.decode("D3483A97E5CE197F80C7E236D9D7D6597E06D8357D7B2AAF924E"), mInstallers);
            return true;
        } else {
            return false;
        }
    }

    public final String hashSignature(Signature mSignature) throws ProbeException {
        // Hashes the raw signature bytes, Base64-encodes the digest without line breaks, and then
        // wipes the digest array. The returned String is left as it is.
        byte[] mSignatureBytes = mSignature.toByteArray();
        byte[] mHashBytes = digest(mSignatureBytes);
        String mHash = Base64.encodeToString(mHashBytes, Base64.NO_WRAP);
        SecureBytes.wipe(mHashBytes);
        return mHash;
    }

    public final boolean matchesSignature(Signature mSignature) {
        try {
            return matchesAnySignature(mSignature);
        } catch (ProbeException e) {
            return false;
        }
    }

    public final boolean matchesAnySignature(Signature mSignature) throws ProbeException {
        String mHash = hashSignature(mSignature);
        String[] mExpectedHashes = checkConfig.getKeys();
        // Compares the hash against each configured key, ignoring case. An empty key list never
        // matches.
        for (String mExpectedHash : mExpectedHashes) {
            if (mExpectedHash.equalsIgnoreCase(mHash)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkPackageName(Context mContext, String mPackageName) {
        String[] mExpectedPackages = checkConfig.getValues();
        // Exact, case-sensitive match. The first match passes, and an empty list always fails and
        // records the app's package name.
        for (String mExpected : mExpectedPackages) {
            if (mExpected.equals(mPackageName)) {
                return false;
            }
        }

        addEvent(StringDecoder.decode("D3483A97E5CE197F80C7E236D9D7D6597E06D835"), mContext.getPackageName());
        return true;
    }

    @SuppressLint("InlinedApi")
    public final boolean isGlobalSettingEnabledLegacy(Context mContext) {
        // On API 26 and above this returns false without reading the setting, because &&
        // short-circuits.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isGlobalSettingEnabled(mContext);
    }

    public final boolean isGlobalSettingEnabled(Context mContext){
        int mSetting = getGlobalSetting(mContext);
        return mSetting == 1;
    }

    public final int getGlobalSetting(Context mContext) {
        String mKey = StringDecoder.decode("D3482A8CF6D010439AF8ED0ADFD7C3575513EA31436A2D");
        // Returns 0 when the setting is absent.
        return Settings.Global.getInt(mContext.getContentResolver(), mKey, 0);
    }

    public static byte[] digest(byte[] mBytes) throws ProbeException {
        try {
            MessageDigest mDigest = MessageDigest.getInstance(StringDecoder.decode("E96E18D5A5894A"));
            return mDigest.digest(mBytes);
        } catch (NoSuchAlgorithmException mE) {
            // A missing digest algorithm is wrapped in ProbeException with code -8884.
            throw new ProbeException(-8884,
                    StringDecoder.decode("FF542B97E59C0B749DFBE675DAD7C2545909D270577B2AA7CA"), mE);
        }
    }

    public static X509Certificate toCertificate(Signature mSignature) throws CertificateException {
        // Parses the signature bytes as a certificate. A CertificateException reaches the caller's
        // catch in checkSignatureArray.
        CertificateFactory mFactory = CertificateFactory.getInstance(StringDecoder.decode("E21369C1"));
        InputStream mIn = new ByteArrayInputStream(mSignature.toByteArray());
        return (X509Certificate) mFactory.generateCertificate(mIn);
    }

    public final boolean checkMaliciousPackages(Context mContext) {
        Pair<String, String> mPair = NativeBridge.getCertificatePair(
                mContext, checkConfig.getKeys());

        // Any non-null pair counts as a finding, but an event is recorded only when its first
        // element is non-null.
        if (mPair != null) {
            if (mPair.first != null) {
                String mPackage = mPair.first;
                addEvent(StringDecoder.decode("D2472AB1F9CA1D709DF3D03CD5D8D0484515D0145A7D3BB5906522C30F2388"), mPackage);
            }
            return true;
        } else {
            return false;
        }
    }

    public void runAsync(Context context) {
        applyResult(runTimed(() -> buildResult(context)));
    }

    @Override
    public void run2(Context context) {
       runAsync(context);
    }
}
