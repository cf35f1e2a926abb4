/*
 * Lazily created single instance that runs native Init once, on first creation, and then maps
 * two-character country codes to ISO numbers natively.
 */
package GarleLin.Localization;

public class Localization {

	private static Localization instance;

	private Localization() {
	}

	public static Localization getInstance() {
		if (instance == null) {
			instance = new Localization();

			instance.Init();
		}
		return instance;
	}

	public native int Init();

	public native int TwoCharCodeToIso(String aTwoCharCode);
}
