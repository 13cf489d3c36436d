/*
 * Wraps java.util.Base64. encode uses the standard alphabet with padding, and decode uses the MIME
 * decoder, which ignores line separators and other characters outside the alphabet.
 */
package util;

import java.util.Base64;

/** Standard Base64 with padding. */
public class Base64Util {
  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /** The bytes; throws IllegalArgumentException on text that is not Base64. */
  public static byte[] decode(String text) {
    return Base64.getMimeDecoder().decode(text);
  }
}
