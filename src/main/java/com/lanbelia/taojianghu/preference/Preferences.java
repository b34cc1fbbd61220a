package com.lanbelia.taojianghu.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Preferences {

	
	private static Preferences instance = null;
	/** The device key store, and the alias there of the key that encrypts the saved password. */
	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String PASSWORD_KEY = "password";
	private static final String PASSWORD_CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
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

		// Only the encrypted form is stored; its key never leaves the device's key store.
		editor.putString("password", encrypt(strNewValue));
		editor.commit();
	}
	
	public String getPassword() {
		
		return decrypt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("password", ""));
	}

	/**
	 * The IV and the sealed text, in Base64. "" stays "", and so does any password when the
	 * device has no key store for it (before Android 6) or it fails: nothing is remembered then.
	 */
	private static String encrypt(String value) {
		if (value.length() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
			byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] stored = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(cipher.getIV(), 0, stored, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return "";
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * A value that does not open with the key (a plain one saved by an earlier version, or one
	 * whose key is gone) gives "", and the user types the password again.
	 */
	private static String decrypt(String stored) {
		if (stored.length() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return "";
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			if (data.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException e) {
			return "";
		} catch (IOException e) {
			return "";
		} catch (IllegalArgumentException e) {
			// Not Base64.
			return "";
		}
	}

	/** The AES key of the key store, made there on first use. */
	private static SecretKey passwordKey() throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(KEY_STORE);
		store.load(null);
		if (store.containsAlias(PASSWORD_KEY)) {
			return (SecretKey) store.getKey(PASSWORD_KEY, null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
		generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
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
