package lu.dralera.security;

import android.util.Base64;

/**
 * Encodes bytes in standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public final class Base64Coder {

	private Base64Coder() {}

	public static char[] encode(byte[] in) {
		// NO_WRAP leaves out the line breaks that the default flags insert every 76 characters.
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

}
