package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stores the language choice as an int and applies the matching locale. 16 gives "fr", 17 gives
 * "ta", and anything else, including the default 15, gives "en".
 */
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
    private void saveLanguage(int i) {
        // commit writes synchronously, so the choice is stored before the locale is applied.
        this.prefs.edit().putInt("SELECTED_LANGUAGE", i).commit();
    }

    private Context applyLocale(Context context, int i) {
        String str;
        if (i == 16) {
            str = LANGUAGE_SINHALA;
        } else if (i != 17) {
            str = LANGUAGE_ENGLISH;
        } else {
            str = LANGUAGE_TAMIL;
        }
        Locale locale = new Locale(str);
        // This also changes the process-wide default locale, which affects formatting everywhere.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // When this holds, a new configured context is returned and callers must use it. Otherwise
        // the shared resources are updated in place and the same context is returned.
        if (CryptoUtils.isSdkAtLeast(17)) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public int getSelectedLanguage() {
        return this.prefs.getInt("SELECTED_LANGUAGE", 15);
    }

    public Context applySavedLanguage(Context context) {
        return applyLocale(context, getSelectedLanguage());
    }

    public Context changeLanguage(Context context, int i) {
        saveLanguage(i);
        return applyLocale(context, i);
    }
}
