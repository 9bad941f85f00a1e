/*
 * Stores and reads the app's settings as key-value pairs in the context's default
 * SharedPreferences. Each setting has its own static getter and/or setter, so callers never handle
 * the key strings themselves. The class is abstract and keeps no state of its own; each call
 * fetches the shared preferences again. Setters use apply(), which updates the in-memory copy at
 * once and writes to disk in the background, so a getter called right afterwards already sees the
 * new value. Each key must keep one stored type: several integer settings are kept as strings and
 * parsed on read, and reading a key with a getter of a different type makes SharedPreferences
 * throw ClassCastException.
 */
package cz.calvotra.stavyaprutoky;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class AppPreferences {
    /**
     * Writes with putInt under the key that getAdsDisabled reads with getInt, so both sides agree
     * on the int type. Package-private, like setGroupVersion and setStationVersion.
     */
    static void setAds(Context context, int disabled) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt("vypnout_reklamu", disabled)
                .apply();
    }

    public static boolean getNotificationSound(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("zvuk_notifikace", false);
    }

    /**
     * Returns 0 when the key has never been written.
     */
    public static int getAdsDisabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("vypnout_reklamu", 0);
    }

    /**
     * Read as an int with default 0, so whatever writes this key must use putInt.
     */
    public static int getAdminRights(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("admin_prava", 0);
    }

    /**
     * The key holds a string that Integer.parseInt turns into a number. That is why
     * setHistoryDeletion writes String.valueOf. A missing key gives "0", which becomes 0. Stored
     * text that is not an integer throws NumberFormatException.
     */
    public static int getHistoryDeletion(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("mazani_historie", "0"));
    }

    /**
     * String-typed and parsed the same way as getHistoryDeletion; a missing key gives 0.
     */
    public static int getAppMode(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("mod_aplikace", "0"));
    }

    /**
     * Returns the empty string when nothing is stored; setNick stores the given string under the
     * same key.
     */
    public static String getNick(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("nick", "");
    }

    /**
     * Defaults to 2, not 0. setRecordDeletionChoice round-trips through text, e.g. 1 is stored as
     * "1" and read back as 1.
     */
    public static int getRecordDeletionChoice(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("odstraneni_zaznamu_vyber", "2"));
    }

    /**
     * Long value, 0 until setInitialSentDate stores one under the same key.
     */
    public static long getInitialSentDate(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("pocatecni_datum_odeslana_data", 0);
    }

    /**
     * Int with default 50 when the key is missing; setTransparency writes it with putInt.
     */
    public static int getTransparency(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("pruhlednost", 50);
    }

    /**
     * The boxed Boolean comes from autoboxing getBoolean's result, so it is never null.
     */
    public static Boolean getSatelliteView(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("satelitni_zobrazeni", false);
    }

    /**
     * String-typed like getHistoryDeletion; default 0, and setStartWindow writes it as text.
     */
    public static int getStartWindow(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("start_okno", "0"));
    }

    public static boolean getWarning(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("upozorneni", false);
    }

    /**
     * The map, group and station version getters each return 0 until the matching setter has
     * stored a long.
     */
    public static long getMapVersion(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("verze_map", 0);
    }

    public static long getGroupVersion(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("verze_skupina", 0);
    }

    public static long getStationVersion(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("verze_stanice", 0);
    }

    public static boolean getCustomSound(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("vlastni_zvuk", false);
    }

    /**
     * Returns the empty string when nothing is stored.
     */
    public static String getFileSelection(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("vyber_souboru", "");
    }

    public static void setAutoDownload(Context context, boolean download) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("aut_stahovani", download)
                .apply();
    }

    public static void setAutoShiftTracking(Context context, boolean shift) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("automaticke_posunuti_sledovani", shift)
                .apply();
    }


    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void setUpdated(Context context, Boolean updated) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("byla_aktualizace", updated)
                .apply();
    }

    /**
     * Stored as text so that getRepeatInterval can parse it back, e.g. 5 is written as "5".
     */
    public static void setRepeatInterval(Context context, int interval) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("cas_opakovani", String.valueOf(interval))
                .apply();
    }

    public static void setNextUpdate(Context context, long nextUpdate) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong("dalsi_aktualizace", nextUpdate)
                .apply();
    }

    /**
     * Stored as a real int, unlike the repeat interval, so getGraphDays reads it with getInt.
     */
    public static void setGraphDays(Context context, int graphDays) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt("graf_dny", graphDays)
                .apply();
    }

    public static void setGraphFromZero(Context context, boolean graphFromZero) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("graf_od_nuly", graphFromZero)
                .apply();
    }

    public static void setPassableIcons(Context context, boolean passableIcons) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("ikony_sjizdnost", passableIcons)
                .apply();
    }

    /**
     * Written as text to match getHistoryDeletion, which parses a string; putInt here would make
     * that getter throw ClassCastException.
     */
    public static void setHistoryDeletion(Context context, int historyDeletion) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("mazani_historie", String.valueOf(historyDeletion))
                .apply();
    }

    public static void setNick(Context context, String nick) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("nick", nick)
                .apply();
    }

    public static void setRecordDeletionChoice(Context context, int choice) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("odstraneni_zaznamu_vyber", String.valueOf(choice))
                .apply();
    }

    public static void setInitialSentDate(Context context, long initialSentDate) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong("pocatecni_datum_odeslana_data", initialSentDate)
                .apply();
    }

    public static void setTransparency(Context context, int transparency) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt("pruhlednost", transparency)
                .apply();
    }

    /**
     * The Boolean is unboxed for putBoolean, so null throws NullPointerException.
     */
    public static void setSatelliteView(Context context, Boolean satelliteView) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("satelitni_zobrazeni", satelliteView)
                .apply();
    }

    /**
     * Text form matches getStartWindow, which parses a string.
     */
    public static void setStartWindow(Context context, int startWindow) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("start_okno", String.valueOf(startWindow))
                .apply();
    }

    public static void setWarning(Context context, boolean warning) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("upozorneni", warning)
                .apply();
    }

    public static void setMapVersion(Context context, long mapVersion) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong("verze_map", mapVersion)
                .apply();
    }

    /**
     * Package-private. Pairs with getGroupVersion, which reads the same long key with default 0.
     */
    static void setGroupVersion(Context context, long groupVersion) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong("verze_skupina", groupVersion)
                .apply();
    }

    static void setStationVersion(Context context, long stationVersion) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong("verze_stanice", stationVersion)
                .apply();
    }

    public static void setCustomSound(Context context, boolean sound) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("vlastni_zvuk", sound)
                .apply();
    }

    public static void setNotificationSound(Context context, boolean notificationSound) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("zvuk_notifikace", notificationSound)
                .apply();
    }

    public static boolean getAutoDownload(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("aut_stahovani", false);
    }

    /**
     * Defaults to true when the key is missing, unlike most boolean getters here, which default to
     * false.
     */
    public static boolean getAutoShiftTracking(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("automaticke_posunuti_sledovani", true);
    }

    /**
     * Never null: the boxed value comes from autoboxing getBoolean with default false.
     */
    public static Boolean getUpdated(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("byla_aktualizace", false);
    }

    /**
     * A missing key yields the string default "3", which parses to 3. Values from
     * setRepeatInterval round-trip, e.g. 10 becomes "10" and then 10.
     */
    public static int getRepeatInterval(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("cas_opakovani", "3"));
    }

    public static long getNextUpdate(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("dalsi_aktualizace", 0);
    }

    /**
     * Int default 2 when the key is missing.
     */
    public static int getGraphDays(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("graf_dny", 2);
    }

    public static boolean getGraphFromZero(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("graf_od_nuly", false);
    }

    /**
     * Defaults to true, like getAutoShiftTracking.
     */
    public static boolean getPassableIcons(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("ikony_sjizdnost", true);
    }

    /**
     * The default "-1" parses to -1 when the key is missing. A stored non-integer string throws
     * NumberFormatException.
     */
    static int getSelectedData(Context context) {
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("zvolena_data", "-1"));
    }

    /**
     * Boxed from getBoolean with default false, so it is never null.
     */
    public static Boolean getLogging(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("logovani", false);
    }
}
