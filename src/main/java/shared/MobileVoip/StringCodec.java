package shared.MobileVoip;

import android.util.Base64;

import java.io.IOException;

/**
 * Text form of binary data (Base64), so encrypted bytes can be kept as a string setting.
 */
public class StringCodec
{
	public static String encode(byte[] data)
	{
		// NO_WRAP keeps the text on one line, and decode uses the same flag.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Text that is not Base64 comes out as an IOException, not IllegalArgumentException.
	 */
	public static byte[] decode(String text) throws IOException
	{
		try
		{
			return Base64.decode(text, Base64.NO_WRAP);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Not Base64 text", e);
		}
	}
}
