package app.cert;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import b1.a_2;
import b1.b_2;
import u0.l1_2;
import u0.m1_2;
import u0.o_2;

abstract class SignatureHolder extends l1_2 {
    private final int hash;

    protected SignatureHolder(byte[] snippet) {
        o_2.a(snippet.length == 25);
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
    public final int d() {
        return hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != null && other instanceof m1_2) {
            try {
                // Keeps the RemoteException handler valid where the remote interface declares no throws clause
                if (false) {
                    throw (RemoteException) null;
                }
                m1_2 certificate = (m1_2) other;
                if (certificate.d() != this.hash) {
                    return false;
                } else {
                    a_2 wrapper = certificate.n();
                    if (wrapper == null) {
                        return false;
                    } else {
                        return Arrays.equals(this.getEncodedBytes(), (byte[]) b_2.c(wrapper));
                    }
                }
            } catch (RemoteException e) {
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
    public final a_2 n() {
        return b_2.e(this.getEncodedBytes());
    }

    abstract byte[] getEncodedBytes();
}
