/*
 * Picks a language provider once, at construction: the preferences-backed one when a value is
 * stored under PREFS_OS_LANGUAGE, otherwise DefaultLanguageProvider. Each constructor call
 * overwrites the static instance, and getInstance returns null before the first one.
 */
package language;

import com.onesignal.OSSharedPreferences;

public class LanguageManager {

    private static LanguageManager instance;

    private LanguageProvider provider;

    public LanguageManager(OSSharedPreferences preferenceHelper) {
        this.instance = this;

        String language = preferenceHelper.getString(preferenceHelper.getPreferencesName(), PrefsLanguageProvider.PREFS_OS_LANGUAGE, null);
        if (language != null) {
            provider = new PrefsLanguageProvider(preferenceHelper);
        } else {
            provider = new DefaultLanguageProvider();
        }
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public String getLanguage() {
        return provider.getLanguage();
    }

}
