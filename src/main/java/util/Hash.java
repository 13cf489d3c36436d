/*
 * Hashes the bytes with the platform MD5 digest and spells each digest byte as two hex digits.
 */
package util;

import java.security.MessageDigest;

/**
 * Message digests of byte data.
 */
public class Hash {

	/**
	 * MD5 of the data as 32 lower-case hex characters; null data hashes as empty.
	 */
	public static String md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (data != null)
				md.update(data);
			byte[] d = md.digest();
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < d.length; i++) {
				// The high nibble goes first, then the low one, so byte 0xA5 becomes "a5"; the
				// mask drops the sign bits that a negative byte carries into the shift.
				sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
				sb.append(Character.forDigit(d[i] & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing MD5 provider, gives an empty string instead of an
			// exception.
			return "";
		}
	}
}
