/*
 * Stores a chosen language number in shared preferences and applies it as the app locale.
 * changeLanguage saves first and then applies, while applySavedLanguage reads the stored number.
 * Both return the Context that callers should use for resources.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LanguageManager {
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_SINHALA = "fr";
    public static final String LANGUAGE_TAMIL = "ta";

    private final SharedPreferences prefs;
    private static final String LANGUAGE_KEY = "SELECTED_LANGUAGE";


    public LanguageManager(Context context) {
        this.prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @SuppressLint({"ApplySharedPref"})
    private void saveLanguage(int language) {
        // commit writes synchronously, so getSelectedLanguage sees the new value as soon as this
        // returns.
        this.prefs.edit().putInt("SELECTED_LANGUAGE", language).commit();
    }

    private Context applyLocale(Context context, int language) {
        String languageCode;
        // 16 selects LANGUAGE_SINHALA's code, 17 LANGUAGE_TAMIL's, and any other number English,
        // including the default 15.
        if (language == 16) {
            languageCode = LANGUAGE_SINHALA;
        } else if (language != 17) {
            languageCode = LANGUAGE_ENGLISH;
        } else {
            languageCode = LANGUAGE_TAMIL;
        }
        Locale locale = new Locale(languageCode);
        // Locale.setDefault changes the default for the whole process, not only this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (CryptoUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            configuration.setLocale(locale);
            // On this path the passed context's resources stay unchanged and only the returned
            // context carries the new locale, so callers must use the return value.
            return context.createConfigurationContext(configuration);
        }
        configuration.locale = locale;
        // Here the shared Resources are updated in place and the same context is returned.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public int getSelectedLanguage() {
        return this.prefs.getInt("SELECTED_LANGUAGE", 15);
    }

    public Context applySavedLanguage(Context context) {
        return applyLocale(context, getSelectedLanguage());
    }

    public Context changeLanguage(Context context, int language) {
        saveLanguage(language);
        return applyLocale(context, language);
    }
}
