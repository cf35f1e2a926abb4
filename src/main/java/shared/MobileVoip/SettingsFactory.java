/*
 * Creates settings stores backed by PreferencesStore, copying entries from an older encrypted file
 * store when legacy migration is enabled, and caches group stores by name.
 */
package shared.MobileVoip;

import core.app.config.AppConfig;

import android.content.Context;

import java.util.HashMap;

public class SettingsFactory
{
	private static HashMap<String, MobileSettings> instances = new HashMap<String, MobileSettings>();

	public static MobileSettings create(String settingsName, Context context)
	{
		// Get an instance of the file data store first, because we might want
		// to import the old settings into the new one.

		if (AppConfig.isLegacyMigrationEnabled())
		{
			EncryptedFileStore sourceStore = new EncryptedFileStore(settingsName, context);
			PreferencesStore preferencesStore = new PreferencesStore(settingsName, context);

			if (sourceStore.storeFileExists())
			{
				sourceStore.loadStore();
				// The old file is deleted after its entries are copied, so later calls find no
				// file and migrate nothing.
				preferencesStore.putAll(sourceStore.getAll());
				sourceStore.deleteStoreFile();
			}

			return preferencesStore;
		}
		else
		{
			return new PreferencesStore(settingsName, context);
		}
	}

	public static MobileSettings getGroup(String domain, String groupName, Context context)
	{
		// Both parts are lowercased, so "Calls"/"Main" and "calls"/"MAIN" share one cached store,
		// backed by the name "Groupcallsmain".
		String totalName = (domain.toLowerCase() + groupName.toLowerCase());

		if (instances.containsKey(totalName))
			return instances.get(totalName);
		else
		{
			MobileSettings innerSettings = create("Group" + totalName, context);
			instances.put(totalName, innerSettings);
			return innerSettings;
		}
	}
}
