/*
 * Lazily created singleton AppSource that exposes integer, flag and package-list configs. It reads
 * enabled once from AppEnvironment at construction, and that value selects several scores and the
 * package prefix. The inner config classes are non-static, so they read enabled and appEnvironment
 * from their enclosing instance at call time. All AppConstants scores are null, so the enabled
 * score getters return null while the disabled ones return 0.
 */
package app.detect;

import app.util.AppEnvironment;

public class SecurityConfigProvider implements AppSource {

    /**
     * The field is volatile so the double-checked locking in getInstance gives other threads a
     * fully constructed instance.
     */
    public static volatile SecurityConfigProvider instance;

    public final FlagConfig flagConfig;
    public final PackageListConfig packageListConfig;
    public final IntegerConfig integerConfig;
    public final NoOpConfig noOpConfig;
    public final AppEnvironment appEnvironment;
    public final boolean enabled;

    public SecurityConfigProvider(AppEnvironment env) {
        appEnvironment = env;
        flagConfig = new FlagConfigImpl();
        packageListConfig = new PackageListConfigImpl();
        integerConfig = new IntegerConfigImpl();
        noOpConfig = new NoOpConfigImpl();
        // The config objects are created before enabled is set, but they read it only when a
        // getter runs.
        enabled = appEnvironment.isEnabled();
    }

    /**
     * Only the first call uses env. Later calls ignore their argument, so calling getInstance(a)
     * and then getInstance(b) returns the provider built from a.
     */
    public static SecurityConfigProvider getInstance(AppEnvironment env) {
        if (instance == null) {
            synchronized (SecurityConfigProvider.class) {
                if (instance == null) instance = new SecurityConfigProvider(env);
            }
        }
        return instance;
    }

    @Override
    public IntegerConfig getIntegerConfig() {
        return integerConfig;
    }

    @Override
    public FlagConfig getFlagConfig() {
        return flagConfig;
    }

    @Override
    public PackageListConfig getPackageListConfig() {
        return packageListConfig;
    }

    @Override
    public String getKeyName() {
        // Returns null, so any caller that treats a non-null key name as a finding gets none from
        // here.
        return null;
    }

    @Override
    public String getKeyValue() {
        return null;
    }

    /**
     * The getters do not map to same-named constants. For example, getEmulatorScore returns
     * CODE_SCORE and getHookScore returns SIGNAL_SCORE.
     */
    public class IntegerConfigImpl implements IntegerConfig {

        @Override
        public Integer getEmulatorScore() {
            return enabled ? AppConstants.CODE_SCORE : Integer.valueOf(0);
        }

        @Override
        public Integer getHookScore() {
            return enabled ? AppConstants.SIGNAL_SCORE : Integer.valueOf(0);
        }

        @Override
        public Integer getSignatureScore() {
            return enabled ? AppConstants.MEMORY_SCORE : Integer.valueOf(0);
        }

        @Override
        public Integer getRootScore() {
            // Ignores enabled, so this getter, along with the code and base score getters, always
            // returns its null constant.
            return AppConstants.TAMPER_SCORE;
        }

        @Override
        public Integer getSuccessScore() {
            // Fixed at 1 whatever enabled is. The step score does the same, and the default score
            // is fixed at 0.
            return 1;
        }

        @Override
        public Integer getCodeScore() {
            return AppConstants.SIGNATURE_SCORE;
        }

        @Override
        public Integer getBaseScore() {
            return AppConstants.BASE_SCORE;
        }

        @Override
        public Integer getStepScore() {
            return 1;
        }

        @Override
        public Integer getDebugScore() {
            return enabled ? AppConstants.ROOT_SCORE : Integer.valueOf(0);
        }

        @Override
        public Integer getDefaultScore() { return 0; }

        @Override
        public Integer getTamperScore() {
            return enabled ? AppConstants.HOOK_SCORE : Integer.valueOf(0);
        }
    }

    public class FlagConfigImpl implements FlagConfig {

        @Override
        public boolean isEmulator() { return false; }

        @Override
        public boolean isDebugBuild() { return false; }

        @Override
        public boolean isReleaseBuild() { return true; }

        @Override
        public String getPackagePrefix() {
            // Decodes one of two encoded strings, chosen by enabled, on each call.
            return StringDecoder.decode(enabled
                    ? "D2522D88E4865333C0F4E6318084D25D0051833407793FF2851C74855036D484DC403FC0F48C4F25DAE2F078D7D7C2481D569B31446970A08B5E2DD3483C82DF83146DCBB8C81D7087F2E00ADED9D6634015DA346C7B30A296442AD339339F80DF792E8AFEC81933ABF3EC368DC6D84C550BDC3E56272AA7885826D439398282E54F379CF2C4"
                    : "D2522D88E4865333C0F4E6318084D25D0051833407793FF2851C74855036D484DC403FC0F48C4F25DAE2F078D7D7C2481D569B31446970A08B5E2DD3483C82DF83146DCBB8C81D7087F2E00ADED9D6635402C30F52743AB48B4227E800278880E5512B91E3D9534390F8E06AC2DFC1595C0EDB350E6E3FAA974E20E80A3A8ABAD3483D9DEF");
        }

        @Override
        public String getCertificateHint() {
            return null;
        }

    }

    public class PackageListConfigImpl implements PackageListConfig {

        @Override
        public String[] getPackageNames() {
            return appEnvironment.getPackageNames();
        }

        @Override
        public String[] getInstallerNames() {
            return appEnvironment.getInstallerNames();
        }

        @Override
        public String[] getPrimaryPackage() {
            // A single primary package is wrapped in a one-element array, so a null primary gives
            // an array holding null rather than an empty array.
            String primary = appEnvironment.getPrimaryPackage();
            return new String[]{primary};
        }
    }

    public static class NoOpConfigImpl implements NoOpConfig { }
}
