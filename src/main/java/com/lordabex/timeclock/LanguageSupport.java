package com.lordabex.timeclock;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Tells which language to send with a new company: the device's language when the app has its
 * strings in it, else none, so the server picks its own default.
 */
public class LanguageSupport {
    private LanguageSupport() {}

    private static Context appContext;

    /**
     * Called once from MyApplication, since languageToSend has no context of its own.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Each translation of the app holds its own code in app_lang. A language without a
     * translation falls back to the default strings, whose app_lang differs, so it gives null.
     */
    public static String languageToSend(Locale locale) {
        if (appContext == null || locale == null) {
            return null;
        }
        String language = locale.getLanguage();
        Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
        configuration.setLocale(locale);
        String appLang = appContext.createConfigurationContext(configuration).getString(R.string.app_lang);
        return appLang.equalsIgnoreCase(language) ? appLang : null;
    }
}
