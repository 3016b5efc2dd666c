/*
 * Derives MD5-based codes: md5Hex hashes bytes into lowercase hex through HexUtils, and shortCode
 * appends a fixed suffix to a base string, hashes it and keeps eight of the resulting hex digits.
 */
package app.util2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Codes {

  public static String shortCode(String base) {
    String md5 = md5Hex(base + "99991231");
    int iterations = 0;
    String shortCode = "";
    // Every consumed digit counts as an iteration, skipped or not; for "0a0b..." the first and
    // third zeros are dropped and "a", "b" kept, while a zero at an even iteration is kept.
    // Even-numbered digits are never skipped, so a 32-digit hash always yields eight.
    while (shortCode.length() != 8 && md5.length() > 0) {
      iterations++;
      String temp = md5.substring(0, 1);
      md5 = md5.substring(1, md5.length());
      // zeros are skipped on odd iterations
      if (temp.equals("0") && (!temp.equals("0") || iterations % 2 != 0)) {
        continue;
      }
      shortCode = shortCode + temp;
    }
    return shortCode;
  }

  public static String md5Hex(String aString) {
    // getBytes uses the platform default charset, so codes for non-ASCII input can differ between
    // platforms.
    return md5Hex(aString.getBytes());
  }

  public static String md5Hex(byte[] aBytes)  {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(aBytes);
      return HexUtils.toHex(md5.digest());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // When MD5 is unavailable the result is "", and shortCode then returns "" as well.
    return "";
  }
}
