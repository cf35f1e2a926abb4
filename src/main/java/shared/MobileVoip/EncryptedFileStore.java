/*
 * Reads a settings file from app-private storage, decrypts it with a key derived from this device
 * and app, and serves its contents through the MobileSettings read methods. loadStore must run
 * first: it fills the in-memory map from tab-separated lines, and every getter reads only that
 * map. The put and remove methods leave the map unchanged.
 */
package shared.MobileVoip;

import app.core.util.AppLog;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedFileStore extends MobileSettings
{
	private HashMap<String, String> values = new HashMap<String, String>();
	private Context context;

	public EncryptedFileStore(final String settingsName, final Context context)
	{
		super(settingsName, context);
		this.context = context;
	}

	/**
	 * Builds eight bytes from two string hashes: the device id's absolute hash is shifted left 31
	 * bits, and the package name's absolute hash is ORed into the low bits. Byte i takes bits 8i
	 * to 8i+7, low byte first; for example tmp 0x0102 gives result[0]=0x02, result[1]=0x01 and
	 * zeros after.
	 */
	private byte[] deviceKeyBytes()
	{
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// the device id is only read below Oreo
		String dev_id = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? tmgr.getDeviceId() : null;

		if (dev_id == null)
		{
			// no device id available, fall back to a fixed string.
			dev_id = "hfuifeihfueihfehfeish";
		}

		String packageName = context.getPackageName();
		if (packageName == null)
			packageName = "jce777483jfjeoif";

		long tmp = (Math.abs((long)dev_id.hashCode()) << 31) | ((long)Math.abs(packageName.hashCode()));

		byte[] result = new byte[8];

		for (int i = 0; i < 8; ++i)
			result[i] = (byte)(tmp >> (i * 8));

		return result;
	}

	/**
	 * Returns null when the key cannot be built, including when reading the device id throws
	 * SecurityException; loadStore treats null as failure.
	 */
	private SecretKey deviceDesKey()
	{
		SecretKey result = null;

		try
		{
			DESKeySpec keySpec = new DESKeySpec(deviceKeyBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			result = keyFactory.generateSecret(keySpec);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			// the device id is refused without the phone-state permission
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	@Override
	public Map<String, ?> getAll()
	{
		// Returns the backing map itself, so a later load changes what the caller sees.
		return values;
	}

	/**
	 * Parses the stored string. A missing key round-trips the default through its string form, and
	 * a non-numeric value such as "abc" falls back to defaultValue through the catch.
	 */
	@Override
	public int getInt(final String key, final int defaultValue)
	{
		try
		{
			final String intStr = getString(key, Integer.toString(defaultValue));

			return Integer.parseInt(intStr);
		}
		catch (final Exception e)
		{
			// ignore
		}

		return defaultValue;
	}

	@Override
	public String getString(final String key, final String defaultValue)
	{
		String result = values.get(key);

		if (result != null)
			return result;
		else
			return defaultValue;
	}

	@Override
	@Deprecated
	public void remove(final String key)
	{
	}

	@Override
	@Deprecated
	public void putInt(final String key, final int newInt)
	{
	}

	@Override
	@Deprecated
	public void putString(final String key, final String newString)
	{
	}

	public void deleteStoreFile()
	{
		if (storeFileExists())
			context.deleteFile(settingsName);
	}

	public boolean storeFileExists()
	{
		File file = context.getFileStreamPath(settingsName);
		return (file != null && file.exists());
	}

	public boolean loadStore()
	{
		SecretKey desKey = deviceDesKey();

		if (desKey == null)
			return false;

		FileInputStream fin = null;
		try
		{
			// values is cleared only after the file opens, so a missing file leaves earlier values
			// in place.
			fin = context.openFileInput(settingsName);
			values.clear();

			Cipher decipher = Cipher.getInstance("DES/CFB8/NoPadding");
			// The key bytes double as the IV, so decryption yields readable lines only if the file
			// was encrypted with the same key and IV derived on this device.
			IvParameterSpec iv = new IvParameterSpec(deviceKeyBytes());

			decipher.init(Cipher.DECRYPT_MODE, desKey, iv);

			CipherInputStream cin = new CipherInputStream(fin, decipher);

			InputStreamReader streamReader = new InputStreamReader(cin);
			BufferedReader reader = new BufferedReader(streamReader);

			while (true)
			{
				String line = reader.readLine();

				if (line == null)
					break;

				// "k\tv" stores k=v and "k" stores k with an empty value. split drops trailing
				// empty strings, so "k\t" also stores an empty value, while lines that split into
				// three or more fields are skipped.
				String[] keyValue = line.split("\t");

				if (keyValue.length == 2)
					values.put(keyValue[0], keyValue[1]);
				else if (keyValue.length == 1)
					values.put(keyValue[0], "");
			}

			cin.close();

			return true;
		}
		catch (Throwable err)
		{
            AppLog.error("MobileVoip", "", err);
			return false;
		}
		finally
		{
			// Closed here too, so a failed read does not keep the file open.
			try
			{
				if (fin != null)
					fin.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
