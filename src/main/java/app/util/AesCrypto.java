/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, giving ciphertext as
 * Base64 without line breaks. Both public methods go through process, which copies the UTF-8 bytes
 * of the key and IV strings into fixed 32- and 16-byte arrays held by the instance. It also
 * re-initialises the one shared Cipher on every call, so an instance must not be used from two
 * threads at once. digestHex is a separate static helper that returns a hex SHA-256 prefix.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

  private byte[] key;
  private byte[] iv;
  private Cipher cipher;

  private enum Mode {
    ENCRYPT, DECRYPT
  };

  /**
   * Hashes the UTF-8 bytes with SHA-256 and returns the 64-char lowercase hex digest cut to len
   * chars. For example, len 10 gives the first 10 chars, any len of 64 or more gives the whole
   * digest, and a negative len makes substring throw.
   */
  public static String digestHex(String text, int len) throws UnsupportedEncodingException, NoSuchAlgorithmException {
      MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");

      msgDigest.update(text.getBytes("UTF-8"));

      byte byteData[] = msgDigest.digest();

      StringBuilder sb = new StringBuilder();
      for (byte byteDatum : byteData) {
          sb.append(String.format("%02x", byteDatum));
      }

      return len > sb.toString().length() ? sb.toString() : sb.toString().substring(0, len);
  }

  public AesCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException {
    this.key = new byte[32];
    this.iv = new byte[16];
    this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }

  private String process(String input, String keyStr, Mode mode, String ivStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    // Only the first 32 key bytes and 16 IV bytes are used. A shorter string overwrites only its
    // own length, so the remaining bytes keep whatever an earlier call on this instance left
    // there.
    int keyLength = keyStr.getBytes("UTF-8").length > this.key.length ? this.key.length : keyStr.getBytes("UTF-8").length;

    int ivLength = ivStr.getBytes("UTF-8").length > this.iv.length ? this.iv.length : ivStr.getBytes("UTF-8").length;

    String ct = "";

    System.arraycopy(keyStr.getBytes("UTF-8"), 0, this.key, 0, keyLength);

    System.arraycopy(ivStr.getBytes("UTF-8"), 0, this.iv, 0, ivLength);


    SecretKeySpec secretKeySpec = new SecretKeySpec(this.key, "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(this.iv);

    // Encrypt path: the plaintext goes in as UTF-8 and comes out as Base64 with NO_WRAP.
    if (mode.equals(Mode.ENCRYPT)) {
      this.cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

      byte[] encrypted = cipher.doFinal(input.getBytes("UTF-8"));

      ct = Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    if (mode.equals(Mode.DECRYPT)) {
      this.cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

      // Input is decoded from Base64 first; if the padding does not check out after decryption,
      // doFinal throws BadPaddingException.
      byte[] incoming = Base64.decode(input.getBytes(), Base64.DEFAULT);
      byte[] decrypted = cipher.doFinal(incoming);

      ct = new String(decrypted);
    }

    return ct;
  }

  public String encrypt(String plainText, String keyStr, String ivStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return this.process(plainText, keyStr, Mode.ENCRYPT, ivStr);
  }

  public String decrypt(String cipherText, String keyStr, String ivStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

    return this.process(cipherText, keyStr, Mode.DECRYPT, ivStr);
  }
}
