/*
 * Reports whether particular companion apps are installed on the device. Each method asks
 * PackageManager for the package info of one fixed package id and turns the outcome into a
 * boolean: a found package means installed, and NameNotFoundException means not. The six methods
 * differ only in that package id.
 */
package co.nordarex.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utils for package/app related functionality.
 */
public class PackageUtils {

    /**
     * GET_ACTIVITIES makes the lookup also collect activity info, which is discarded; only whether
     * the call throws matters.
     */
    public static boolean isWordOfTheDayInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Starts false and becomes true only if getPackageInfo returns without throwing.
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.jwotd", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Same check with a different package id. Exceptions other than NameNotFoundException are not
     * caught and reach the caller.
     */
    public static boolean isWordOfTheDayPremiumInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.jwotd.na", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isKanjiInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.kanji", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Each premium check is independent of its base check, so both can be true at the same time.
     */
    public static boolean isKanjiPremiumInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.kanji.premium", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isVerbConjugationInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.doushi", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isVerbConjugationPremiumInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.example.doushi.premium", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
