/*
 * Reads and writes four notification settings, each under its own key in the default shared
 * preferences. Three are booleans that read as true when unset, and the fourth is a ringtone URI
 * string that reads as the system default notification URI when unset. Each getter reads straight
 * from preferences, and each setter writes one key and commits at once, so the next read sees the
 * saved value.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The notification settings that SettingsActivity changes, kept in the default shared preferences
 * like preference.Preferences keeps the login. Notifying, vibrating and the ringtone are on until
 * the user turns them off, and the ringtone is the system's default notification sound until one
 * is picked.
 */
public class PreferencesSettings {

	private static final String KEY_NOTIFY = "notify";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_RINGTONE = "ringtone";
	private static final String KEY_RINGTONE_URI = "ringtone_uri";

	public static boolean isNotifyEnabled(Context aContext) {
		
		return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(KEY_NOTIFY, true);
	}
	
	public static void saveNotifyEnabled(Context aContext, boolean enabled) {
		
		saveBoolean(aContext, KEY_NOTIFY, enabled);
	}
	
	public static boolean isVibrateEnabled(Context aContext) {
		
		return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(KEY_VIBRATE, true);
	}
	
	public static void saveVibrateEnabled(Context aContext, boolean enabled) {
		
		saveBoolean(aContext, KEY_VIBRATE, enabled);
	}
	
	public static boolean isRingtoneEnabled(Context aContext) {
		
		return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(KEY_RINGTONE, true);
	}
	
	public static void saveRingtoneEnabled(Context aContext, boolean enabled) {
		
		saveBoolean(aContext, KEY_RINGTONE, enabled);
	}
	
	public static String getRingtoneURI(Context aContext) {
		
		// The default is only returned, never written, so nothing is stored under KEY_RINGTONE_URI
		// until the user picks a ringtone.
		return PreferenceManager.getDefaultSharedPreferences(aContext).getString(KEY_RINGTONE_URI,
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
	
	public static void saveRingtoneURI(Context aContext, String strNewValue) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(KEY_RINGTONE_URI, strNewValue);
		// commit() writes to storage before returning, so a read right after sees the new value.
		editor.commit();
	}
	
	/**
	 * Shared by the three boolean setters; each call opens its own editor and commits one key.
	 */
	private static void saveBoolean(Context aContext, String key, boolean value) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(key, value);
		editor.commit();
	}
}
