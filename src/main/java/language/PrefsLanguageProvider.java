package language;

import com.onesignal.x2_2;

public class PrefsLanguageProvider implements LanguageProvider {

    public static final String PREFS_OS_LANGUAGE = "PREFS_OS_LANGUAGE";
    private static final String DEFAULT_LANGUAGE = "en";

    private final x2_2 preferenceHelper;

    public PrefsLanguageProvider(x2_2 preferenceHelper) {
        this.preferenceHelper = preferenceHelper;
    }

    @Override
    public String getLanguage() {
        // DEFAULT_LANGUAGE is passed as the fallback on every call.
        return preferenceHelper.e(preferenceHelper.f(), PREFS_OS_LANGUAGE, DEFAULT_LANGUAGE);
    }

}
