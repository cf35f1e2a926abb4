package core.app.config;

/**
 * Build-wide switches of the app.
 */
public class AppConfig
{
	/**
	 * Settings were once kept in an encrypted file (EncryptedFileStore); while this is on, such a
	 * file is still imported into the preferences when a store is created.
	 */
	private static final boolean LEGACY_MIGRATION = true;

	public static boolean isLegacyMigrationEnabled()
	{
		// Fixed at build time; the constant switches the import for every store.
		return LEGACY_MIGRATION;
	}
}
