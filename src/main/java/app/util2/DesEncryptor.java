/*
 * Encrypts a UTF-8 string with Triple DES (DESede), keyed by the raw UTF-8 bytes of a key string,
 * and can render the ciphertext as uppercase hexadecimal. encryptHex feeds encrypt's output into
 * toHex, and the class keeps no state between calls.
 */
package app.util2;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesEncryptor {

    public String toHex(byte[] aBuffer) {
        StringBuilder sb = new StringBuilder(2 * aBuffer.length);
        for (int i = 0; i < aBuffer.length; i++) {
            // The byte is sign-extended to int, but masking with 0xF0 keeps only bits 4 to 7, so
            // the shifted index is 0 to 15; byte 0xAB gives 'A', then its low nibble gives 'B'.
            sb.append("0123456789ABCDEF".charAt((aBuffer[i] & 0xF0) >> 4));
            sb.append("0123456789ABCDEF".charAt((aBuffer[i] & 0x0F) >> 0));
        }
        return sb.toString();
    }

    public byte[] encrypt(final String aInput, final String aKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException {
        final MessageDigest md = MessageDigest.getInstance("md5");
        // The key string's bytes are used as they are, so their length must suit DESede or
        // cipher.init throws InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(aKey.getBytes(StandardCharsets.UTF_8), "DESede");
        // No mode or padding is named, so the provider's defaults for DESede apply, and decryption
        // must use the same ones.
        final Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(aInput.getBytes(StandardCharsets.UTF_8));
    }

    public String encryptHex(final String aInput, final String aKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException,IllegalBlockSizeException ,NoSuchPaddingException{
        return toHex(encrypt(aInput, aKey));
    }

}
