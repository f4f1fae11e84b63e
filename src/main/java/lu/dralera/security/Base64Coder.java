package lu.dralera.security;

/**
 * Encodes bytes in standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public final class Base64Coder {

	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64Coder() {}

	public static char[] encode(byte[] in) {
		final char[] out = new char[(in.length + 2) / 3 * 4];
		int outIndex = 0;
		for (int index = 0; index < in.length; index += 3) {
			final int b0 = in[index] & 0xff;
			final int b1 = index + 1 < in.length ? in[index + 1] & 0xff : 0;
			final int b2 = index + 2 < in.length ? in[index + 2] & 0xff : 0;
			out[outIndex++] = alphabet[b0 >>> 2];
			out[outIndex++] = alphabet[((b0 & 0x03) << 4) | (b1 >>> 4)];
			out[outIndex++] = index + 1 < in.length ? alphabet[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=';
			out[outIndex++] = index + 2 < in.length ? alphabet[b2 & 0x3f] : '=';
		}
		return out;
	}

}
