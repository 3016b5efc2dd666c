/*
 * Turns a byte array into lowercase hexadecimal, two digits per byte, giving "" for a null array;
 * Md5Codes uses it to render digests.
 */
package app.util2;

public class HexUtils {

  private static void appendHexByte(final StringBuffer aStringBuffer, final byte aByte) {
    String hexdigits = "0123456789abcdef";
    // Masking after the shift drops sign-extension bits, so byte 0xAB gives index 10, 'a'.
    aStringBuffer.append(hexdigits.charAt(aByte >> 4 & 0xF));
    aStringBuffer.append(hexdigits.charAt(aByte & 0xF));
  }

  public static String toHex(final byte[] aByteArray) {
    if (aByteArray == null) {
      return "";
    }
    final StringBuffer sb = new StringBuffer(2 * aByteArray.length);
    for (int i = 0; i < aByteArray.length; i++) {
      appendHexByte(sb, aByteArray[i]);
    }
    return sb.toString();
  }
}
