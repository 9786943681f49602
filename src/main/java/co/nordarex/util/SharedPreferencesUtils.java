/*
 * Reads and writes small user settings in private SharedPreferences files. The language and the
 * first-time flag share one file named after the language key, while romaji, Google account and
 * view count each use their own file. Every setter writes with commit(), which blocks until the
 * value is saved. Getters fall back to defaults when nothing is stored.
 */
package co.nordarex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.nordarex.content.Language;
import co.nordarex.db.DatabaseManager;

public class SharedPreferencesUtils {
    /**
     * Serves as both a file name and a key; the first-time flag lives in this file too.
     */
    private static final String PREFERENCE_PREFERRED_LANGUAGE = "preferredLanguage";
    private static final String PREFERENCE_FIRST_TIME = "firstTime";
    private static final String PREFERENCE_ROMAJI = "romaji";
    private static final String PREFERENCE_GOOGLE_ACCOUNT = "googleAccount";

    private SharedPreferencesUtils() {}

    public static Language getLanguagePreference(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_PREFERRED_LANGUAGE, Activity.MODE_PRIVATE);
        // Defaults to the name English when no language has been saved; the name is then resolved
        // to a Language through the database.
        String languageName = preferences.getString(PREFERENCE_PREFERRED_LANGUAGE, "English");
        return DatabaseManager.getLanguageByName(context, languageName);
    }

    public static void setLanguagePreference(Context context, Language language) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_PREFERRED_LANGUAGE, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_PREFERRED_LANGUAGE, language.getName());
        // commit() writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    public static boolean getFirstTimePreference(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_PREFERRED_LANGUAGE, Activity.MODE_PRIVATE);
        // Stays true until setFirstTimePreference stores something else, so a fresh install
        // reports a first run.
        return preferences.getBoolean(PREFERENCE_FIRST_TIME, true);
    }

    public static void setFirstTimePreference(Context context, boolean firstTime) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_PREFERRED_LANGUAGE, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_FIRST_TIME, firstTime);
        editor.commit();
    }

    public static boolean getRomajiPreference(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_ROMAJI, Activity.MODE_PRIVATE);
        // Romaji display defaults to on, which also affects what SharingUtils shares and copies.
        return preferences.getBoolean(PREFERENCE_ROMAJI, true);
    }

    public static void setRomajiPreference(Context context, boolean romaji) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_ROMAJI, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_ROMAJI, romaji);
        editor.commit();
    }

    public static String getGoogleAccountPreference(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_GOOGLE_ACCOUNT, Activity.MODE_PRIVATE);
        // Returns null when no account is stored, including after the setter was called with null.
        return preferences.getString(PREFERENCE_GOOGLE_ACCOUNT, null);
    }

    /**
     * Stores the signed-in Google account; null removes it.
     */
    public static void setGoogleAccountPreference(Context context, String account) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_GOOGLE_ACCOUNT, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        if (account == null) {
            editor.remove(PREFERENCE_GOOGLE_ACCOUNT);
        } else {
            editor.putString(PREFERENCE_GOOGLE_ACCOUNT, account);
        }
        editor.commit();
    }

    public static int getViewCount(Context context) {
        // Uses the literal name viewCount as both file and key; an absent value counts as zero.
        final SharedPreferences preferences = context.getSharedPreferences("viewCount", Activity.MODE_PRIVATE);
        return preferences.getInt("viewCount", 0);
    }

    public static void setViewCount(Context context, int viewCount) {
        final SharedPreferences preferences = context.getSharedPreferences("viewCount", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("viewCount", viewCount);
        editor.commit();
    }

    /**
     * Increment the view count, return the result.
     */
    public static int incrementViewCount(Context context) {
        // Reads, adds one and writes back. With 4 stored, it saves and returns 5; with nothing
        // stored, it returns 1.
        int count = getViewCount(context);
        count++;
        setViewCount(context, count);
        return count;
    }
}
