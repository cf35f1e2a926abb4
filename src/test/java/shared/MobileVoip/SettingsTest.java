/*
 * Exercises the settings stores: named groups from SettingsFactory, typed reads on
 * PreferencesStore, values encrypted under caller key bytes, numbered scopes that prefix keys, and
 * the one-time import of an older encrypted file. Each test uses its own store name, so stored
 * values do not mix.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Key bytes for the encrypted calls; a value can only be read back with the same array.
	 */
	private static final byte[] KEY = {1, 2, 3, 4, 5};

	@Test
	public void preferencesRoundTripThroughAGroup()
	{
		MobileSettings group = SettingsFactory.getGroup("Test", "Round", context);
		// Group names match without regard to case, and the same instance comes back.
		assertSame(group, SettingsFactory.getGroup("test", "ROUND", context));
		group.putString("name", "alice");
		group.putInt("count", 7);
		assertEquals("alice", group.getString("name", ""));
		assertEquals(7, group.getInt("count", 0));
		group.remove("name");
		assertFalse(group.containsKey("name"));
		assertEquals("none", group.getString("name", "none"));
	}

	@Test
	public void wrongTypeReads()
	{
		MobileSettings store = new PreferencesStore("wrongType", context);
		store.putInt("count", 42);
		store.putString("name", "bob");
		// An int read as a string comes back as its text, while a string read as an int gives the
		// default.
		assertEquals("42", store.getString("count", "x"));
		assertEquals(-5, store.getInt("name", -5));
	}

	@Test
	public void encryptedRoundTripNeedsTheSameKeyBytes()
	{
		MobileSettings store = new PreferencesStore("encrypted", context);
		store.putEncryptedString(KEY, "secret", "open sesame");
		store.putEncryptedInt(KEY, "pin", 1234);
		// The raw stored values differ from the plain text, so the encryption is applied when
		// writing.
		assertNotEquals("open sesame", store.getString("secret", ""));
		assertNotEquals("1234", store.getString("pin", ""));
		assertEquals("open sesame", store.getDecryptedString(KEY, "secret"));
		assertEquals(1234, store.getEncryptedInt(KEY, "pin"));

		byte[] other = {5, 4, 3, 2, 1};
		// With other key bytes, the reads yield values other than the originals.
		assertNotEquals("open sesame", store.getDecryptedString(other, "secret"));
		assertNotEquals(1234, store.getEncryptedInt(other, "pin"));
	}

	@Test
	public void scopesPrefixKeysAndClearOnlyTheirOwn()
	{
		MobileSettings store = new PreferencesStore("scoped", context);
		MobileSettings.ScopedSettings first = store.scoped();
		first.putString("name", "one");
		MobileSettings.ScopedSettings second = store.scoped();
		// increment moves the second scope to index 1, so its keys get the "[1]" prefix while the
		// first scope keeps "[0]".
		second.increment();
		second.putString("name", "two");
		second.putEncryptedInt(KEY, "pin", 9);
		assertEquals("one", store.getString("[0]name", ""));
		assertEquals("two", store.getString("[1]name", ""));
		assertEquals(9, second.getEncryptedInt(KEY, "pin"));

		// Clearing the second scope removes only its own prefixed keys; the first scope's value
		// stays.
		second.clearScope();
		assertFalse(second.containsKey("name") || second.containsKey("pin"));
		assertEquals("one", first.getStringOrEmpty("name"));
	}

	@Test
	public void createImportsTheLegacyEncryptedFileOnce() throws Exception
	{
		String name = "legacySettings";
		// Reflection reaches the private device key, so the test can write a file that the store
		// will decrypt.
		Method keyBytes = EncryptedFileStore.class.getDeclaredMethod("deviceKeyBytes");
		keyBytes.setAccessible(true);
		byte[] bytes = (byte[]) keyBytes.invoke(new EncryptedFileStore(name, context));
		Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
		// The same bytes serve as both the DES key and the initialisation vector.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(bytes)),
				new IvParameterSpec(bytes));
		OutputStream out = new CipherOutputStream(context.openFileOutput(name, 0), cipher);
		// Each line holds a key and a value separated by a tab. A line with no tab is expected to
		// import as an empty value, and a line with three fields is expected to be skipped.
		out.write("user\tcarol\nport\t5060\nflag\nbad\tline\textra\n".getBytes("UTF-8"));
		out.close();

		MobileSettings settings = SettingsFactory.create(name, context);
		assertEquals("carol", settings.getString("user", ""));
		assertEquals("5060", settings.getString("port", ""));
		assertEquals("", settings.getString("flag", "none"));
		assertFalse(settings.containsKey("bad"));
		// After the import the old file is deleted, so a later create cannot import it again.
		assertFalse(context.getFileStreamPath(name).exists());
	}
}
