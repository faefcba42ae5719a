/*
 * Base for a certificate signature that is identified by a hash of its 25-byte snippet and
 * compared by its full encoded bytes. Subclasses only supply getEncodedBytes. hashCode and zzc
 * both return the snippet hash, and zzb wraps the encoded bytes. equals first compares the other
 * side's zzc value with the hash as a cheap filter, and only on a match unwraps that side's zzb
 * and compares byte arrays.
 */
package app.cert;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzi;
import com.google.android.gms.common.internal.zzj;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

abstract class SignatureHolder extends zzj {
    private final int hash;

    protected SignatureHolder(byte[] snippet) {
        // A snippet of any length other than 25 fails this check before the hash is taken.
        Preconditions.checkArgument(snippet.length == 25);
        this.hash = Arrays.hashCode(snippet);
    }

    protected static byte[] toLatin1Bytes(String value) {
        try {
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int zzc() {
        return hash;
    }

    @Override
    public final boolean equals(Object other) {
        // Only zzi instances can be equal; null and every other type give false.
        if (other != null && other instanceof zzi) {
            try {
                // Keeps the RemoteException handler valid where the remote interface declares no throws clause
                if (false) {
                    throw (RemoteException) null;
                }
                zzi certificate = (zzi) other;
                // Different hashes rule out equality without fetching the other side's bytes.
                if (certificate.zzc() != this.hash) {
                    return false;
                } else {
                    IObjectWrapper wrapper = certificate.zzb();
                    if (wrapper == null) {
                        return false;
                    } else {
                        return Arrays.equals(this.getEncodedBytes(), (byte[]) ObjectWrapper.unwrap(wrapper));
                    }
                }
            } catch (RemoteException e) {
                // A remote failure is logged and treated as not equal.
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final IObjectWrapper zzb() {
        return ObjectWrapper.wrap(this.getEncodedBytes());
    }

    abstract byte[] getEncodedBytes();
}
