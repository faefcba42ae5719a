/*
 * Computes a signature's encoded bytes on demand and keeps them only weakly, so they can be
 * collected and rebuilt later.
 */
package app.cert;

import java.lang.ref.WeakReference;

abstract class CachedSignature extends SignatureHolder {
    /**
     * A shared reference whose get() returns null, so the first call always computes.
     */
    private static final WeakReference EMPTY_REF = new WeakReference((Object)null);
    private WeakReference cachedRef;

    CachedSignature(byte[] snippet) {
        super(snippet);
        this.cachedRef = EMPTY_REF;
    }

    protected abstract byte[] computeBytes();

    @Override
    final byte[] getEncodedBytes() {
        // Locking on this means concurrent callers see one cached array instead of each computing
        // their own.
        synchronized(this) {
            byte[] bytes = (byte[])this.cachedRef.get();
            if (bytes == null) {
                bytes = this.computeBytes();
                this.cachedRef = new WeakReference(bytes);
            }

            return bytes;
        }
    }
}
