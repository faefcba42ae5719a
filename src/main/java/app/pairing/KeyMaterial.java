/*
 * Supplies the embedded encrypted bytes, a 16-byte starting key and a repeating XOR mask that
 * SecretDecryptor combines.
 */
package app.pairing;

import java.io.UnsupportedEncodingException;

abstract class KeyMaterial {
    static final byte[] ENCRYPTED_KEY = new byte[]{-69, 105, -63, 54, -98, -49, 22, -120, -83, -110, 101, -14, -87, 62, 76, -97, 80, 82, 49, -121, 46, 116, -88, -13, 44, 120, -80, 0, -59, -69, 36, 30};

    static final byte[] getInvertedKey() {
        // key bytes, stored bitwise inverted
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Each byte is inverted with 0xff, so the array is returned flipped from how it is
        // written.
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (key[i] ^ 0xff);
        }

        return key;
    }

    static final byte[] xorWithKey(byte[] data) throws UnsupportedEncodingException {
        // The mask is the uppercase hex text of a fixed number, encoded as UTF-8 bytes.
        byte[] mask = Integer.toString(10204, 16).toUpperCase().getBytes("UTF-8");
        int maskIndex = 0;

        // The mask repeats over the data: with an n-byte mask, data[i] is XORed with mask[i % n].
        // The input array is changed in place, and the same array is returned.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= mask[maskIndex];
            if (maskIndex == mask.length - 1) {
                maskIndex = 0;
            } else {
                maskIndex++;
            }
        }

        return data;
    }
}
