/*
 * Serves as the base for settings stores: subclasses supply raw string and int storage, and this
 * class adds encrypted values and numbered scopes on top. The encrypted getters and putters derive
 * a DES key from the MD5 digest of caller-supplied key bytes. They cache one encrypt/decrypt
 * cipher pair per distinct key content and keep the ciphertext as text, via StringCodec, in the
 * ordinary string slot. ScopedSettings wraps a store and prefixes every key with a bracketed
 * index, so several numbered groups can share one store.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import app.core.util.LockTracer;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class MobileSettings
{
	/**
	 * The name the subclass uses for its backing storage, for example the file name in
	 * EncryptedFileStore.
	 */
	protected String settingsName = null;
	private MessageDigest md = null;
	/**
	 * Caches cipher pairs by the content of the key bytes; doFinal resets a cipher to its
	 * initialized state, so each cached pair can be reused for any number of calls.
	 */
	private Map<CipherKey, CipherPair> ciphers = new HashMap<CipherKey, CipherPair>();

	/**
	 * Wraps a byte array with content-based equals and hashCode, so two different arrays holding
	 * the same bytes find the same cached pair.
	 */
	private class CipherKey
	{
		private byte[] bytes;

		public CipherKey(byte[] bytes)
		{
			this.bytes = bytes;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other == null)
				return false;

			if (this == other)
				return true;

			if (!(other instanceof CipherKey))
				return false;

			CipherKey otherKey = (CipherKey)other;

			return Arrays.equals(bytes, otherKey.bytes);
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(bytes);
		}
	}

	private class CipherPair
	{
		public Cipher encryptor;
		public Cipher decryptor;
	}

	/**
	 * MD5 gives 16 bytes and only the first 8 become the DES key, so key bytes whose digests share
	 * those 8 bytes produce the same key.
	 */
	private SecretKey deriveDesKey(byte[] bytes)
	{
		byte[] tmp = md.digest(bytes);

		ByteBuffer bb = ByteBuffer.wrap(tmp);

		byte[] buff = new byte[8];

		bb.get(buff, 0, 8);

		return new SecretKeySpec(buff, "DES");
	}

	/**
	 * Returns null when no cipher pair could be built or decryption fails; the failure is only
	 * traced.
	 */
	private String decryptString(byte[] keyBytes, String encryptedData)
	{
		CLock.getInstance().myLock();
		try
		{
		CipherPair pair = cipherFor(keyBytes);

		if (pair != null)
		{
			byte[] encryptedBytes = StringCodec.decode(encryptedData);

			byte[] decryptedBytes = pair.decryptor.doFinal(encryptedBytes);

			// The decrypted bytes are read as UTF-8, matching the getBytes call in encryptString.
			return new String(decryptedBytes, "UTF8");
		}
		}
		catch (BadPaddingException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (IOException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return null;
	}

	/**
	 * Returns -1 when decryption fails or the plaintext is not a number, so a stored value of -1
	 * cannot be told apart from a failure.
	 */
	private int decryptInt(byte[] keyBytes, String encryptedInt)
	{
		CLock.getInstance().myLock();
		try
		{
		String decrypted = decryptString(keyBytes, encryptedInt);

		if (decrypted == null)
		{
            LockTracer.trace(this, "Decryption resulted in a null String");
			return -1;
		}

		return Integer.parseInt(decrypted);
		}
		catch (NumberFormatException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return -1;
	}

	/**
	 * Returns null on failure, and the putEncrypted methods pass that null straight to putString.
	 */
	private String encryptString(byte[] keyBytes, String toEncrypt)
	{
		CLock.getInstance().myLock();
		try
		{
		CipherPair pair = cipherFor(keyBytes);

		if (pair != null)
		{
			byte[] inputBuffer = toEncrypt.getBytes("UTF8");
			byte[] encryptedBytes = pair.encryptor.doFinal(inputBuffer);

			return StringCodec.encode(encryptedBytes);
		}
		}
		catch (BadPaddingException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return null;
	}

	private String encryptInt(byte[] keyBytes, int toEncrypt)
	{
		return encryptString(keyBytes, Integer.toString(toEncrypt));
	}

	/**
	 * The cache is checked first, and a pair is built and stored only on a miss; a failed build
	 * caches nothing, so the next call tries again.
	 */
	private CipherPair cipherFor(byte[] bytes)
	{
		CipherKey key = new CipherKey(bytes);

		if (ciphers.containsKey(key))
			return ciphers.get(key);

        CLock.getInstance().myLock();
		try
		{
			CipherPair result = new CipherPair();

			SecretKey skey = deriveDesKey(bytes);

			result.encryptor = Cipher.getInstance("DES");
			result.encryptor.init(Cipher.ENCRYPT_MODE, skey);

			result.decryptor = Cipher.getInstance("DES");
			result.decryptor.init(Cipher.DECRYPT_MODE, skey);

			ciphers.put(key, result);

			return result;
		}
		catch (NoSuchPaddingException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		catch (InvalidKeyException e)
		{
            LockTracer.trace(this, "Exception caught: %s", e.toString());
		}
		finally
		{
		    CLock.getInstance().myUnlock();
		}

		return null;
	}

	public MobileSettings(String settingsName, Context context)
	{
        CLock.getInstance().myLock();
		try
		{
		LockTracer.trace(this, "MobileSettings created for " + settingsName);

		try
		{
			// If MD5 is unavailable the exception is only traced and md stays null.
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			LockTracer.trace(this, "Exception chaught: %s", e.toString());
		}

		this.settingsName = settingsName;
		}
		finally
		{
        CLock.getInstance().myUnlock();
		}
	}

	public abstract Boolean containsKey(String key);

	public abstract Map<String, ?> getAll();

	/**
	 * A missing key reads as an empty string, which is then passed to decryption.
	 */
	public int getEncryptedInt(byte[] miniKey, String key)
	{
		String encryptedValue = getStringOrEmpty(key);
		return decryptInt(miniKey, encryptedValue);
	}

	public ScopedSettings scoped()
	{
		return new ScopedSettings(this);
	}

	/**
	 * Each instance starts at index 0, is created only by scoped(), and writes through to the
	 * wrapped store; increment moves all later calls to the next group.
	 */
	public class ScopedSettings
	{
		private int index;
		private MobileSettings settings;

		private String prefixKey(String key)
		{
			// Index 2 and key "name" give "[2]name".
			return String.format(Locale.US, "[%d]%s", index, key);
		}

		public void clearScope()
		{
			// The closing bracket keeps scopes apart: with index 1 the prefix "[1]" does not match
			// "[10]name", so clearing scope 1 leaves scope 10 alone.
			String prefix = String.format(Locale.US, "[%d]", index);
			Map<String, ?> all = settings.getAll();

			// we copy all keys in a new collection, so that we can use foreach
			// without "concurrent modification exceptions"
			ArrayList<String> toClear = new ArrayList<String>();

			for (Map.Entry<String, ?> entry : all.entrySet())
				if (entry.getKey().startsWith(prefix))
					toClear.add(entry.getKey());

			for (String key : toClear)
				settings.remove(key);
		}

		public Boolean containsKey(String key)
		{
			return settings.containsKey(prefixKey(key));
		}

		public int getInt(final String key)
		{
			// Absent keys read as 0.
			return getIntOrDefault(key, 0);
		}

		public int getIntOrDefault(final String key, final int defaultValue)
		{
			return settings.getInt(prefixKey(key), defaultValue);
		}

		public int getEncryptedInt(byte[] k, String key)
		{
			return settings.getEncryptedInt(k, prefixKey(key));
		}

		public String getStringOrEmpty(final String key)
		{
			return getString(key, "");
		}

		public String getString(final String key, final String defaultValue)
		{
			return settings.getString(prefixKey(key), defaultValue);
		}

		public String getDecryptedString(byte[] k, String key)
		{
			return settings.getDecryptedString(k, prefixKey(key));
		}

		public void increment()
		{
			index++;
		}

		public void putInt(final String key, final int newInt)
		{
			settings.putInt(prefixKey(key), newInt);
		}

		public void putString(final String key, final String newString)
		{
			settings.putString(prefixKey(key), newString);
		}

		public void putEncryptedInt(byte[] k, String key, int newInt)
		{
			settings.putEncryptedInt(k, prefixKey(key), newInt);
		}

		public void putEncryptedString(byte[] k, String key, String newString)
		{
			settings.putEncryptedString(k, prefixKey(key), newString);
		}

		private ScopedSettings(MobileSettings settings)
		{
			this.settings = settings;
		}
	}

	public abstract int getInt(final String key, final int defaultValue);

	public String getStringOrEmpty(final String key)
	{
		return getString(key, "");
	}

	public String getDecryptedString(byte[] miniKey, String key)
	{
		String encryptedValue = getStringOrEmpty(key);
		return decryptString(miniKey, encryptedValue);
	}

	public abstract String getString(final String key, final String defaultValue);

	/**
	 * The value is turned into its decimal string before encryption, so decryptInt can parse it
	 * back with Integer.parseInt.
	 */
	public void putEncryptedInt(byte[] miniKey, String key, int value)
	{
		String strValue = encryptInt(miniKey, value);
		putString(key, strValue);
	}

	public void putEncryptedString(byte[] miniKey, String key, String value)
	{
		String strValue = encryptString(miniKey, value);
		putString(key, strValue);
	}

	public abstract void putInt(final String key, final int newInt);

	public abstract void putString(final String key, final String newString);

	public abstract void remove(String key);
}
