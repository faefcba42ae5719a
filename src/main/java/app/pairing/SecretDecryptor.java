/*
 * Recovers an embedded secret string. The first 16 bytes of the encrypted data are used as the IV
 * and the remaining bytes as AES-CBC ciphertext with PKCS5 padding. The key is built from
 * KeyMaterial's inverted bytes combined with the same mask that xorWithKey later applies to the
 * decrypted bytes, and the result is decoded as UTF-8.
 */
package app.pairing;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecretDecryptor {
    private static final byte[] decrypt(byte[] data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The first 16 bytes are the IV; data shorter than 16 bytes leaves nothing to decrypt.
        byte[] iv = Arrays.copyOfRange(data, 0, 16);
        byte[] key = KeyMaterial.getInvertedKey();
        byte[] mask = Integer.toString(10204, 16).toUpperCase().getBytes("UTF-8");

        // Each mask byte, inverted, is XORed into the key byte at the same index. Key bytes past
        // the mask's length keep their inverted value.
        for (int i = 0; i < Math.min(key.length, mask.length); i++) {
            key[i] ^= (byte) (mask[i] ^ 0xff);
        }

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, keySpec, ivSpec);
        // Only the bytes after the IV are decrypted; bad padding or a wrong key throws
        // BadPaddingException.
        return cipher.doFinal(data, 16, data.length - 16);
    }

    public static final String decryptString() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The decrypted bytes are unmasked in place with the repeating mask before they are
        // decoded as UTF-8.
        return new String(KeyMaterial.xorWithKey(decrypt(KeyMaterial.ENCRYPTED_KEY)), "UTF8");
    }
}
