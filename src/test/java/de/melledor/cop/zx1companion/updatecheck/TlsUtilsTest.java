/*
 * Checks that a socket factory built from an empty PKCS12 key store and a one-entry protocol list
 * yields sockets with exactly that protocol enabled.
 */
package de.melledor.cop.zx1companion.updatecheck;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyStore;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class TlsUtilsTest {

    @Test
    public void theSocketFactorysSocketsUseOnlyTheConfiguredTlsVersions() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, "secret".toCharArray());
        SSLSocketFactory factory = TlsUtils.createSocketFactory(keyStore, "secret", TlsUtils.getDefaultTrustManager(), new String[]{"TLSv1.2"});
        try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
            // The array comparison checks length and order, so any extra protocol fails the test.
            assertArrayEquals(new String[]{"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }
}
