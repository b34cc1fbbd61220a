package com.lanbelia.taojianghu.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

	
	private static Preferences instance = null;
	private Context mContext = null;
	
	private Preferences (Context aContext) {
		
		mContext = aContext;
	}
	
	public static Preferences getInstance(Context aContext) {
		
		if (instance == null) {
			instance = new Preferences (aContext);
		}
		
		return instance;
		
	}
	
	public void saveUsername(String strNewValue) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("username", strNewValue);
		editor.commit();
		
	}
	
	public String getUserName() {
		
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("username", "");
	}
	
	public void savePassword(String strNewValue) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("password", strNewValue);
		editor.commit();
	}
	
	public String getPassword() {
		
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("password", "");
	}
	
	public void saveCheckBoxStatus(boolean isChecked) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("checkbox", isChecked);
		editor.commit();
	}
	
	public boolean getCheckboxStatus() {
		
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("checkbox", false);
	}
	
}
