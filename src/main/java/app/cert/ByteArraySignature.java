/*
 * Holds a full encoded signature in memory and hashes only its first 25 bytes as the snippet.
 */
package app.cert;

import java.util.Arrays;

final class ByteArraySignature extends SignatureHolder {
    private final byte[] bytes;

    ByteArraySignature(byte[] bytes) {
        // The snippet is copied from the first 25 bytes, so an array shorter than 25 throws here.
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] getEncodedBytes() {
        return this.bytes;
    }
}
