/*
 * Stores the user's chosen language code in private shared preferences and applies it by setting a
 * new configuration locale on the resources. changeCurrentLanguage saves and applies a code,
 * setCurrentLang reapplies the saved one, and getPickedLangPos maps it to a position in the
 * languages_prefix array.
 */
package com.misabex.econtact;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageManager {
    /**
     * The preference file name is the class's full name followed by pref_lang_data; the user_lang
     * key holds the code.
     */
    private static final String PREF_LANG_DATA = LanguageManager.class.getName() + "pref_lang_data",
            PREF_USER_LANG = "user_lang";

    public static void changeCurrentLanguage(String lang, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREF_LANG_DATA, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_USER_LANG, lang).apply();
        updateLanguageSettings(lang, context);
    }

    public static void setCurrentLang(Context context) {
        updateLanguageSettings(getCurrentLanguage(context), context);
    }

    private static void updateLanguageSettings(String lang, Context context) {
        Configuration config = new Configuration();
        config.locale = new Locale(lang);
        context.getResources().updateConfiguration(config, null);
    }

    public static String getCurrentLanguage(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREF_LANG_DATA, Context.MODE_PRIVATE);
        // Returns "en" when nothing has been saved.
        return prefs.getString(PREF_USER_LANG, "en");
    }

    public static int getPickedLangPos(Context context) {
        String pickedLang = getCurrentLanguage(context);
        String[] languages = context.getResources().getStringArray(R.array.languages_prefix);
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(pickedLang)) {
                return i;
            }
        }
        // Falls back to position 0 when the saved code is not in languages_prefix.
        return 0;
    }
}
