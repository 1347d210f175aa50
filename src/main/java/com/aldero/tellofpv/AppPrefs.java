/*
 * Wraps one private SharedPreferences file in static typed getters and setters, each keyed by a
 * PrefKey constant name or by a raw string. Every access goes through getPrefs, which opens the
 * file on first use. When the stored APP_VERSION differs from the current one, getPrefs migrates
 * it: a version that passes both age checks gets a full reset that keeps a handful of user
 * settings, and any other changed version only loses its expert toggles and video settings. Typed
 * reads recover from a value stored under another type by overwriting it with the caller's
 * default. Helpers also list expert keys, clear keys by prefix and dump the whole store as text.
 */
package com.aldero.tellofpv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class for access to shared preferences.
 */
public class AppPrefs {
    /**
     * Null until the first access. getPrefs opens the file and runs the version migration exactly
     * at that transition, so every later call reuses this instance without checking the version
     * again.
     */
    private static SharedPreferences prefs = null;
    /**
     * Application context captured on first access and used only to open the preferences file.
     */
    private static Context appContext;
    /**
     * Set to true when the stored version differed from the current one at first access; stays
     * false on a fresh install or an unchanged version.
     */
    private static boolean migrated = false;

    /**
     * Each constant's name, via toString, is the key it is stored under. Renaming or removing a
     * constant therefore leaves its old value orphaned in the file, and dumpPrefs then lists it
     * under the old name. Only EXPERT and the EXPB_ and EXPT_ constants carry a default; the rest
     * keep null, and their getters pass a literal default instead.
     */
    public enum PrefKey {
        MAX_COPILOTS,         // maximum number of copilots
        SCREEN_USE_NOTCH,     // use cutout display features
        SCREEN_ROUNDED_INSET, // use extra inset for rounded screens
        VGPS_TS,              // timestamp for gps virtual positions
        SHOW_NOT_SCREENREC,   // show not screen recording icon
        RECORD_SCREEN,        // record screen
        RECORD_AUDIO,         // record audio
        STORAGE_DIR,          // app home directory override
        PHOTO_ADDALT,         // add altitude to photos
        PHOTO_ADD_GPS,        // add gps coordinates to photos
        PHOTO_LEVEL,          // photo auto-leveling
        LOCALE,               // selected locale
        PHOTOS_PANO_360,
        VR_HUD_3D,
        VR_CENTER_X,
        VR_CENTER_Y,
        VR_WIDTH_VIDEO,
        VR_WIDTH_PHOTO,
        JPG_QUALITY,
        BITRATE,
        AUTO_RECORD,         // auto recording
        SELF_TIMER_DELAY,    // delay for photo self timer
        AUTOCANCEL_LANDING,  // auto cancel landing
        TEMP_THRESHOLD,      // temperature threshold
        STRETCH_VIDEO,       // stretch video for full screen
        AUDIBLE_NOTIFICATIONS, // audible notifications
        RTH_LAND,            // land at rth destination
        SHOW_CORRUPTION_INDIC, // screen corruption indicator
        NEW_COLORSCHEME,     // use the new color scheme
        PHOTO_REENCODE,      // re-encode photo
        IFRAME_PERIOD,
        PHOTO_CONVERT,       // convert photo to another format
        EXPOSURE,
        LAST_HOME_N,
        LAST_HOME_E,
        SHOW_INTRO,
        CAM_MODE,
        CAM_CONT,
        LOW_BATT_THRESH,
        SHOW_EULA,
        ALT_LIMIT,
        MAX_ATT_ANGLE,
        IMPERIAL_UNITS,
        APP_VERSION,         // app version used to save prefs
        RTH_SPEEDMODE,       // preferred rth speed mode
        RTH_MIN_ALTITUDE,    // minimum altitude during rth
        RTH_MAX_SPEED,       // max rth speed
        HIDE_JOYSTICKS,      // hide joysticks
        JOYSTICK_SIZE,       // joystick size
        CONFIRM_TAKEOFF,     // confirm auto-takeoff action
        APP_LOCKED,          // app locking

        // miscellaneous values
        ALL_FLIGHTS_MAXSPEED,               // maximum speed ever
        ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, // distance covered total
        ALL_FLIGHTS_DISTANCE_COVERED_MAX,   // distance covered max single flight
        ALL_FLIGHTS_MAXDISTANCE,            // maximum distance from home
        ALL_FLIGHTS_FLIGHT_TIME_MAX,        // longest flight time
        ALL_FLIGHTS_FLIGHT_TIME_TOTAL,      // total flight time
        ALL_FLIGHTS_FLIGHT_COUNT,           // total flight count
        ALL_FLIGHTS_VPS_OFF_SECONDS,        // seconds that VPS was off
        FOLLOWME,

        CONTINUOUS_SOUND,     // continuous mode sound notifications
        CONTINUOUS_AUTOSTART, // automatically enter continuous mode

        // switch to activate expert mode
        EXPERT(false),

        // expert boolean toggles
        EXPB_TESTER(false),                         // tester features
        EXPB_HEADLESS_DYNAMIC(false),               // dynamic headless mode
        EXPB_ASYNC_CONTROL(false),                  // send control in async mode
        EXPB_V_CODEC_ENFORCE_VCL_SEQ(false),
        EXPB_V_H264(false),
        EXPB_V_H264_WRITE_LEN(false),
        EXPB_V_ASYNC(false),
        EXPB_SHOW_DEBUG(false),                     // more information in flight display
        EXPB_V_CODEC_FILTER_REDUNDANT_CONFIG(true),
        EXPB_V_CODEC_REUSE_ON_RESET(true),
        EXPB_V_CODEC_RESET_ON_SURFACE_CHANGE(false),// reset codec on surface change
        EXPB_V_SKIP_CORRUPT_FRAMES(true),           // skip corrupt frames

        // expert thread priorities
        EXPT_VIDEO_RECEIVER(5),
        EXPT_VIDEO_HANDLER(5),
        EXPT_VIDEO_DRAINER(5),
        EXPT_SEND_HANDLER(3),
        EXPT_CONTROL_HANDLER(3),
        EXPT_CONTROL_RECEIVER(3),
        EXPT_COPILOT_RECEIVER(2),
        EXPT_HEARTBEAT(3),
        EXPT_AUDIO_RECORDER(3),
        EXPT_BACKGROUND(2),
        EXPT_FOREGROUND(5);

        /**
         * Boolean for EXPERT and the EXPB_ toggles, Integer for the EXPT_ thread priorities, null
         * otherwise; read through getBooleanOrDefault and getIntDefault.
         */
        private Object defaultValue = null;

        PrefKey() {
        }

        PrefKey(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * The field is assigned before any migration step. The getters and setters called during
     * migration therefore re-enter this method, find prefs set and return at once, instead of
     * recursing into the migration again.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            appContext = TelloApp.getInstance().getApplicationContext();
            prefs = appContext.getSharedPreferences("TELLOFPV", Context.MODE_PRIVATE);
            // Null when the file has no APP_VERSION, as on a fresh install; then nothing is
            // migrated and only the version is written below.
            String prevVersion = prefs.getString(PrefKey.APP_VERSION.toString(), null);
            String newVersion = "1.5c-copilot";
            if (prevVersion != null) {
                if (!newVersion.equals(prevVersion)) {
                    migrated = true;
                    // Plain lexicographic String comparison, not numeric: against a stored "1.2",
                    // "1.5c-copilot" compares greater, so olderThanCurrent is true.
                    boolean olderThanCurrent = newVersion.compareTo(prevVersion) > 0;
                    // Worked cases: "0.7" does not start with "0.8" and sorts before it, so
                    // older08 is true; "0.8.1" starts with "0.8", so it is false; "1.2" sorts
                    // after "0.8", so it is false.
                    boolean older08 = !prevVersion.startsWith("0.8") && prevVersion.compareTo("0.8") <= 0;
                    // Both conditions are required, so the full reset runs only for a stored
                    // version that sorts before the current one and also at or below "0.8".
                    boolean upgrade = olderThanCurrent && older08;
                    // Full reset. The kept settings are read first, and each getter falls back to
                    // its literal default when the key is absent. The file is then cleared and
                    // every one of them is written back, so after a reset these keys are stored
                    // explicitly even if they were never set before.
                    if (upgrade) {
                        boolean showEula = isShowEula();
                        boolean imperialUnits = isImperialUnits();
                        boolean confirmTakeoff = isConfirmTakeoff();
                        boolean hideJoy = isHideJoysticks();
                        int iframe = getIframePeriod();
                        int altLimit = getAltLimit();
                        int lowBattThresh = getLowBattThresh();
                        int maxAtt = getMaxAttAngle();
                        int bitrate = getBitrate();
                        boolean audibleNotifications = isAudibleNotifications();
                        boolean newColors = isNewColorscheme();
                        boolean phoReencode = isPhotoReencode();
                        boolean phoConvert = isPhotoConvert();
                        // commit() finishes the clear synchronously before the saved values are
                        // put back through apply().
                        prefs.edit().clear().commit();
                        setShowEula(showEula);
                        setImperialUnits(imperialUnits);
                        setConfirmTakeoff(confirmTakeoff);
                        setHideJoysticks(hideJoy);
                        setIframePeriod(iframe);
                        setAltLimit(altLimit);
                        setLowBattThresh(lowBattThresh);
                        setMaxAttAngle(maxAtt);
                        setBitrate(bitrate);
                        setAudibleNotifications(audibleNotifications);
                        setNewColorscheme(newColors);
                        setPhotoReencode(phoReencode);
                        setPhotoConvert(phoConvert);
                    } else {
                        // Any other changed version keeps everything except the expert toggles and
                        // video settings that updatePrefs removes.
                        updatePrefs(newVersion, prevVersion);
                    }
                    // disable app locking after update
                    setAppLocked(false);
                }
            }
            // Written on every first access, including a fresh install and an unchanged version,
            // so afterwards the stored version matches the current one.
            setString(PrefKey.APP_VERSION, newVersion);
        }

        return prefs;
    }

    /**
     * Obtains an editor and commits it with no changes of its own; commit() blocks until the write
     * completes, and its boolean result is discarded here.
     */
    public static void commitPrefs() {
        getPrefs().edit().commit();
    }

    public static boolean isShowEula() {
        return getBoolean(PrefKey.SHOW_EULA, true);
    }

    public static void setShowEula(boolean values) {
        setBoolean(PrefKey.SHOW_EULA, values);
    }

    public static boolean isCamMode() {
        return getBoolean(PrefKey.CAM_MODE, true);
    }

    public static void setCamMode(boolean value) {
        setBoolean(PrefKey.CAM_MODE, value);
    }

    public static int getCamCont() {
        return getInt(PrefKey.CAM_CONT, 15);
    }

    public static void setCamCont(int value) {
        setInt(PrefKey.CAM_CONT, value);
    }

    public static int getLowBattThresh() {
        return getInt(PrefKey.LOW_BATT_THRESH, 15);
    }

    public static void setLowBattThresh(int value) {
        setInt(PrefKey.LOW_BATT_THRESH, value);
    }

    public static int getAltLimit() {
        return getInt(PrefKey.ALT_LIMIT, 10);
    }

    public static void setAltLimit(int value) {
        setInt(PrefKey.ALT_LIMIT, value);
    }

    public static int getMaxAttAngle() {
        return getInt(PrefKey.MAX_ATT_ANGLE, 25);
    }

    public static void setMaxAttAngle(int value) {
        setInt(PrefKey.MAX_ATT_ANGLE, value);
    }

    public static boolean isImperialUnits() {
        return getBoolean(PrefKey.IMPERIAL_UNITS, false);
    }

    public static void setImperialUnits(boolean values) {
        setBoolean(PrefKey.IMPERIAL_UNITS, values);
    }

    public static boolean isJpgQuality() {
        return getBoolean(PrefKey.JPG_QUALITY, true);
    }

    public static void setJpgQuality(boolean values) {
        setBoolean(PrefKey.JPG_QUALITY, values);
    }

    public static int getSelfTimerDelay() {
        return getInt(PrefKey.SELF_TIMER_DELAY, 5);
    }

    public static void setSelfTimerDelay(int value) {
        setInt(PrefKey.SELF_TIMER_DELAY, value);
    }

    public static boolean isAutoRecord() {
        return getBoolean(PrefKey.AUTO_RECORD, false);
    }

    public static void setAutoRecord(boolean value) {
        setBoolean(PrefKey.AUTO_RECORD, value);
    }

    public static int getVrCenterX() {
        return getInt(PrefKey.VR_CENTER_X, 0);
    }

    public static void setVrCenterX(int value) {
        setInt(PrefKey.VR_CENTER_X, value);
    }

    public static int getVrCenterY() {
        return getInt(PrefKey.VR_CENTER_Y, 0);
    }

    public static void setVrCenterY(int value) {
        setInt(PrefKey.VR_CENTER_Y, value);
    }

    public static int getVrWidthVideo() {
        return getInt(PrefKey.VR_WIDTH_VIDEO, 100);
    }

    public static void setVrWidthVideo(int value) {
        setInt(PrefKey.VR_WIDTH_VIDEO, value);
    }

    public static int getVrWidthPhoto() {
        return getInt(PrefKey.VR_WIDTH_PHOTO, 100);
    }

    public static void setVrWidthPhoto(int value) {
        setInt(PrefKey.VR_WIDTH_PHOTO, value);
    }

    public static int getVrHud3d() {
        return getInt(PrefKey.VR_HUD_3D, 0);
    }

    public static void setVrHud3d(int value) {
        setInt(PrefKey.VR_HUD_3D, value);
    }

    public static int getPhotosPano360() {
        return getInt(PrefKey.PHOTOS_PANO_360, 10);
    }

    public static void setPhotosPano360(int value) {
        setInt(PrefKey.PHOTOS_PANO_360, value);
    }

    public static boolean isAutocancelLanding() {
        return getBoolean(PrefKey.AUTOCANCEL_LANDING, false);
    }

    public static boolean isConfirmTakeoff() {
        return getBoolean(PrefKey.CONFIRM_TAKEOFF, true);
    }

    public static void setConfirmTakeoff(boolean value) {
        setBoolean(PrefKey.CONFIRM_TAKEOFF, value);
    }

    public static int getIframePeriod() {
        return getInt(PrefKey.IFRAME_PERIOD, 4000);
    }

    public static void setIframePeriod(int value) {
        setInt(PrefKey.IFRAME_PERIOD, value);
    }

    public static boolean isPhotoReencode() {
        return getBoolean(PrefKey.PHOTO_REENCODE, false);
    }

    public static void setPhotoReencode(boolean value) {
        setBoolean(PrefKey.PHOTO_REENCODE, value);
    }

    public static boolean isPhotoConvert() {
        return getBoolean(PrefKey.PHOTO_CONVERT, false);
    }

    public static void setPhotoConvert(boolean value) {
        setBoolean(PrefKey.PHOTO_CONVERT, value);
    }

    public static int getBitrate() {
        return getInt(PrefKey.BITRATE, 4);
    }

    public static void setBitrate(int value) {
        setInt(PrefKey.BITRATE, value);
    }

    public static boolean isHideJoysticks() {
        return getBoolean(PrefKey.HIDE_JOYSTICKS, false);
    }

    public static void setHideJoysticks(boolean values) {
        setBoolean(PrefKey.HIDE_JOYSTICKS, values);
    }

    public static int getJoystickSize() {
        return getInt(PrefKey.JOYSTICK_SIZE, 50);
    }

    public static void setJoystickSize(int value) {
        setInt(PrefKey.JOYSTICK_SIZE, value);
    }

    public static boolean isStretchVideo() {
        return getBoolean(PrefKey.STRETCH_VIDEO, false);
    }

    public static void setStretchVideo(boolean value) {
        setBoolean(PrefKey.STRETCH_VIDEO, value);
    }

    public static boolean isNewColorscheme() {
        return getBoolean(PrefKey.NEW_COLORSCHEME, false);
    }

    public static void setNewColorscheme(boolean value) {
        setBoolean(PrefKey.NEW_COLORSCHEME, value);
    }

    public static boolean isShowCorruptionIndic() {
        return getBoolean(PrefKey.SHOW_CORRUPTION_INDIC, false);
    }

    public static void setShowCorruptionIndic(boolean value) {
        setBoolean(PrefKey.SHOW_CORRUPTION_INDIC, value);
    }

    public static boolean isAudibleNotifications() {
        return getBoolean(PrefKey.AUDIBLE_NOTIFICATIONS, true);
    }

    public static void setAudibleNotifications(boolean value) {
        setBoolean(PrefKey.AUDIBLE_NOTIFICATIONS, value);
    }

    public static void setAppLocked(boolean value) {
        setBoolean(PrefKey.APP_LOCKED, value);
    }


    public static boolean isRecordAudio() {
        return getBoolean(PrefKey.RECORD_AUDIO, false);
    }

    public static void setRecordAudio(boolean value) {
        setBoolean(PrefKey.RECORD_AUDIO, value);
    }

    public static int getRecordScreen() {
        return getInt(PrefKey.RECORD_SCREEN, 3);
    }

    public static boolean isShowNotScreenRec() {
        return getBoolean(PrefKey.SHOW_NOT_SCREENREC, true);
    }

    public static void setRecordScreen(int value) {
        setInt(PrefKey.RECORD_SCREEN, value);
    }

    public static void setShowNotScreenRec(boolean value) {
        setBoolean(PrefKey.SHOW_NOT_SCREENREC, value);
    }

    public static boolean isPhotoAddAlt() {
        return getBoolean(PrefKey.PHOTO_ADDALT, false);
    }

    public static void setPhotoAddAlt(boolean value) {
        setBoolean(PrefKey.PHOTO_ADDALT, value);
    }

    public static boolean isPhotoAddGps() {
        return getBoolean(PrefKey.PHOTO_ADD_GPS, true);
    }

    public static void setPhotoAddGps(boolean value) {
        setBoolean(PrefKey.PHOTO_ADD_GPS, value);
    }

    public static boolean isPhotoLevel() {
        return getBoolean(PrefKey.PHOTO_LEVEL, false);
    }

    public static void setPhotoLevel(boolean value) {
        setBoolean(PrefKey.PHOTO_LEVEL, value);
    }

    public static String getLocale() {
        return getString(PrefKey.LOCALE, "");
    }

    public static void setLocale(String locale) {
        setString(PrefKey.LOCALE, locale);
    }

    public static String getStorageDir() {
        // The default is the absolute path of the public DCIM directory. It is computed on each
        // call and used only when STORAGE_DIR has no stored value.
        String defHomeDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        return getString(PrefKey.STORAGE_DIR, defHomeDir);
    }

    public static long getVgpsTs() {
        return getLong(PrefKey.VGPS_TS, 0);
    }

    public static void setVgpsTs(long value) {
        setLong(PrefKey.VGPS_TS, value);
    }

    public static boolean isRthLand() {
        return getBoolean(PrefKey.RTH_LAND, false);
    }

    public static boolean isRthSpeedmode() {
        return getBoolean(PrefKey.RTH_SPEEDMODE, false);
    }

    public static int getRthMaxSpeed() {
        return getInt(PrefKey.RTH_MAX_SPEED, 3);
    }

    public static int getRthMinAltitude() {
        return getInt(PrefKey.RTH_MIN_ALTITUDE, 0);
    }

    public static boolean isHeadlessDynamic() {
        return getBoolean(PrefKey.EXPB_HEADLESS_DYNAMIC, false);
    }

    public static void setHeadlessDynamic(boolean value) {
        setBooleanByKey(PrefKey.EXPB_HEADLESS_DYNAMIC.toString(), value);
    }

    /**
     * Same recovery as the other typed reads, through setFloat: the mismatched value is
     * overwritten with defaultValue.
     */
    public static float getFloat(PrefKey key, float defaultValue) {
        try {
            return getPrefs().getFloat(key.toString(), defaultValue);
        } catch (ClassCastException ex) {
            // stored with another type: overwrite with the default
            setFloat(key, defaultValue);
            return defaultValue;
        }
    }

    public static void setFloat(PrefKey key, float value) {
        getPrefs().edit().putFloat(key.toString(), value).apply();
    }

    public static int getInt(PrefKey key, int defaultValue) {
        return getIntByKey(key.toString(), defaultValue);
    }

    /**
     * Example: if ALT_LIMIT were stored as a String, getInt throws ClassCastException. The catch
     * then writes the caller's default, 10 from getAltLimit, and returns it, so the next read
     * finds an int and the old string is gone.
     */
    public static int getIntByKey(String key, int defaultValue) {
        try {
            return getPrefs().getInt(key, defaultValue);
        } catch (ClassCastException ex) {
            // stored with another type: overwrite with the default
            setIntByKey(key, defaultValue);
            return defaultValue;
        }
    }

    public static void setInt(PrefKey key, int value) {
        setIntByKey(key.toString(), value);
    }

    public static long getLong(PrefKey key, long defaultValue) {
        return getLongByKey(key.toString(), defaultValue);
    }

    public static long getLongByKey(String key, long defaultValue) {
        try {
            return getPrefs().getLong(key, defaultValue);
        } catch (ClassCastException ex) {
            // stored with another type: overwrite with the default
            setLongByKey(key, defaultValue);
            return defaultValue;
        }
    }

    public static void setLong(PrefKey key, long value) {
        setLongByKey(key.toString(), value);
    }

    public static String getString(PrefKey key, String defaultValue) {
        return getStringByKey(key.toString(), defaultValue);
    }

    public static String getStringByKey(String key, String defaultValue) {
        try {
            return getPrefs().getString(key, defaultValue);
        } catch (ClassCastException ex) {
            // stored with another type: overwrite with the default
            setStringByKey(key, defaultValue);
            return defaultValue;
        }
    }

    public static void setString(PrefKey key, String value) {
        setStringByKey(key.toString(), value);
    }

    public static boolean getBoolean(PrefKey key, boolean defaultValue) {
        return getBooleanByKey(key.toString(), defaultValue);
    }

    public static boolean getBooleanByKey(String key, boolean defaultValue) {
        try {
            return getPrefs().getBoolean(key, defaultValue);
        } catch (ClassCastException ex) {
            // stored with another type: overwrite with the default
            setBooleanByKey(key, defaultValue);
            return defaultValue;
        }
    }

    public static void setBoolean(PrefKey key, boolean value) {
        setBooleanByKey(key.toString(), value);
    }

    /**
     * The set*ByKey methods use apply(): the new value is visible to reads at once, while the disk
     * write happens in the background; each call opens its own editor.
     */
    public static void setIntByKey(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void setLongByKey(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void setStringByKey(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static void setBooleanByKey(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Uses the enum's default only when it is a Boolean. Keys without one, such as
     * CONTINUOUS_SOUND, fall back to false, while an unset EXPB_V_SKIP_CORRUPT_FRAMES reads true.
     */
    public static boolean getBooleanOrDefault(PrefKey key) {
        Object defaultValue = key.getDefaultValue();
        boolean boolDefault = false;
        if (defaultValue != null && defaultValue instanceof Boolean) {
            boolDefault = (boolean) defaultValue;
        }
        return getBooleanByKey(key.toString(), boolDefault);
    }

    public static boolean isContinuousSound() {
        return getBooleanOrDefault(PrefKey.CONTINUOUS_SOUND);
    }

    public static void setContinuousSound(boolean value) {
        setBoolean(PrefKey.CONTINUOUS_SOUND, value);
    }

    public static boolean isContinuousAutostart() {
        return getBooleanOrDefault(PrefKey.CONTINUOUS_AUTOSTART);
    }

    public static void setContinuousAutostart(boolean value) {
        setBoolean(PrefKey.CONTINUOUS_AUTOSTART, value);
    }

    /**
     * Precondition: key must carry an Integer default, as the EXPT_ constants do; an unset
     * EXPT_HEARTBEAT then reads 3. A key with a null default fails on unboxing with
     * NullPointerException, and a key with a Boolean default fails the cast with
     * ClassCastException.
     */
    public static int getIntDefault(PrefKey key) {
        int defaultValue = (int) key.getDefaultValue();
        return getInt(key, defaultValue);
    }

    public static Set<AppPrefs.PrefKey> getExpThreadKeys() {
        return getExpertKeys("T");
    }

    public static Set<AppPrefs.PrefKey> getExpBoolKeys() {
        return getExpertKeys("B");
    }

    /**
     * Collects the constants whose names start with "EXP" plus infix plus "_". Infix "B" gives the
     * EXPB_ toggles and "T" gives the EXPT_ priorities; EXPERT itself matches neither prefix.
     */
    private static Set<PrefKey> getExpertKeys(String infix) {
        // Ordered by constant name rather than by declaration order, so callers iterate the keys
        // alphabetically, e.g. EXPT_AUDIO_RECORDER before EXPT_VIDEO_RECEIVER.
        TreeSet<PrefKey> expertKeys = new TreeSet<>(new Comparator<PrefKey>() {
            @Override
            public int compare(PrefKey o1, PrefKey o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        for (AppPrefs.PrefKey prefKey : AppPrefs.PrefKey.values()) {
            if (prefKey.toString().startsWith("EXP" + infix + "_")) {
                expertKeys.add(prefKey);
            }
        }
        return expertKeys;
    }

    public static int getMaxCopilots() {
        return getInt(PrefKey.MAX_COPILOTS, 2);
    }

    /**
     * Deletes rather than rewrites. Afterwards each EXPB_ toggle falls back to whatever default
     * its reader passes, and BITRATE and IFRAME_PERIOD read 4 and 4000 through getBitrate and
     * getIframePeriod. EXPT_ priorities are not touched and keep their stored values.
     */
    private static void updatePrefs(String newVersion, String prevVersion) {
        // remove the expert toggles and the video settings
        Log.w("Prefs", "updatePrefs: updating expert preferences for new version");
        Set<PrefKey> expBoolKeys = getExpBoolKeys();
        for (PrefKey key : expBoolKeys) {
            removePref(key);
        }
        removePref(PrefKey.BITRATE);
        removePref(PrefKey.IFRAME_PERIOD);
    }

    public static void removePref(PrefKey key) {
        getPrefs().edit().remove(key.toString()).apply();
    }

    /**
     * Removes every stored key that begins with prefix, one apply() per match; an empty prefix
     * matches every key. Keys are compared as raw strings, so this also reaches entries that have
     * no PrefKey constant, such as the controller: ones.
     */
    public static void clearPrefix(String prefix) {
        Set<String> prefKeys = getPrefs().getAll().keySet();
        for (String prefKey : prefKeys) {
            if (prefKey.startsWith(prefix)) {
                getPrefs().edit().remove(prefKey).apply();
            }
        }
    }

    /**
     * Writes one line per stored entry as key[Type]=value, where Type is the simple class name of
     * the boxed value, e.g. ALT_LIMIT[Integer]=10. It then writes one KEY[?]=unmapped line for
     * each PrefKey constant with nothing stored, in the enum's declaration order.
     */
    public static String dumpPrefs(boolean includeControllers) {
        StringBuffer result = new StringBuffer();
        Map<String, ?> all = getPrefs().getAll();
        Set<String> prefKeys = all.keySet();
        for (String prefKey : prefKeys) {
            Object val = all.get(prefKey);
            // Controller entries have no PrefKey constant, so when skipped here they appear
            // nowhere in the dump.
            if (!includeControllers && prefKey.startsWith("controller:")) {
                // skipping this key
                continue;
            }
            result.append(prefKey);
            result.append("[");
            if (val == null) {
                result.append("null");
            } else {
                result.append(val.getClass().getSimpleName());
            }
            result.append("]=");
            result.append(val);
            result.append("\n");
        }
        for (AppPrefs.PrefKey entry : AppPrefs.PrefKey.values()) {
            if (getPrefs().contains(entry.toString())) {
                continue;
            }
            result.append(entry.toString());
            result.append("[?]=unmapped\n");
        }
        return result.toString();
    }
}
