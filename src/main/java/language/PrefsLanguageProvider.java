/*
 * Reads the language from shared preferences on every call, so later changes show up at once, and
 * returns "en" when the key is missing.
 */
package language;

import com.onesignal.OSSharedPreferences;

public class PrefsLanguageProvider implements LanguageProvider {

    public static final String PREFS_OS_LANGUAGE = "PREFS_OS_LANGUAGE";
    private static final String DEFAULT_LANGUAGE = "en";

    private final OSSharedPreferences preferenceHelper;

    public PrefsLanguageProvider(OSSharedPreferences preferenceHelper) {
        this.preferenceHelper = preferenceHelper;
    }

    @Override
    public String getLanguage() {
        return preferenceHelper.getString(preferenceHelper.getPreferencesName(), PREFS_OS_LANGUAGE, DEFAULT_LANGUAGE);
    }

}
