/*
 * Registers a provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share one static
 * alias-to-key map under the class lock; install() replaces any earlier such provider and empties
 * the map, so the store hands back what the generator made for an alias.
 */
package com.lanbelia.taojianghu.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's key store ("AndroidKeyStore"), which Robolectric does not have. An AES
 * key generated under an alias is kept in memory for this run and handed back by that alias;
 * nothing is written anywhere.
 * Only what Preferences calls is there; every other call throws.
 */
public class DeviceKeyStore extends Provider {
	private static final Map<String, SecretKey> sKeys = new HashMap<String, SecretKey>();

	private DeviceKeyStore() {
		super("AndroidKeyStore", "1.0", "stand-in for the device's key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Each run of the app starts with an empty key store. */
	public static synchronized void install() {
		Security.removeProvider("AndroidKeyStore");
		sKeys.clear();
		Security.addProvider(new DeviceKeyStore());
	}

	public static class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			synchronized (DeviceKeyStore.class) {
				return sKeys.containsKey(alias);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			synchronized (DeviceKeyStore.class) {
				return sKeys.get(alias);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** Makes an AES key in the store under the alias of its KeyGenParameterSpec. */
	public static class Generator extends KeyGeneratorSpi {
		private String mAlias;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			mAlias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unlike AndroidKeyStore, this ignores the spec's key size, purposes and block modes,
		 * always makes a 256-bit key, and leaves its bytes readable.
		 */
		@Override
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
				generator.init(256);
				SecretKey key = generator.generateKey();
				synchronized (DeviceKeyStore.class) {
					sKeys.put(mAlias, key);
				}
				return key;
			} catch (java.security.GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
