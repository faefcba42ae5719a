/*
 * Supplies the TLS pieces that HttpClientFactory combines: the default X509 trust manager, a key
 * store read from a raw resource, and a socket factory carrying the client keys. Each
 * package-level method logs checked failures and returns null rather than throwing. The socket
 * factory creates an SSLContext, asks one of its engines which protocols it supports, intersects
 * those with the requested list, and wraps the context's factory so every new socket gets that
 * list enabled.
 */
package de.melledor.cop.zx1companion.updatecheck;

import android.content.Context;

import androidx.annotation.Nullable;

import app.core.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility methods related to configuration of SSL.
 */
abstract class TlsUtils {

	/**
	 * Gets the default {@link X509TrustManager}.
	 */
	static X509TrustManager getDefaultTrustManager() {
		try {
			final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the platform's default trust anchors.
			factory.init((KeyStore) null);
			final TrustManager[] trustManagers = factory.getTrustManagers();
			// Returns the first X509 manager; if none is present, the array contents are logged
			// and null is returned.
			for (final TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509TrustManager)
					return (X509TrustManager) trustManager;
			}
			Logger.error("TlsUtils", "Unexpected default trust managers: " + Arrays.toString(trustManagers));
			return null;
		}
		catch (NoSuchAlgorithmException | KeyStoreException e) {
			Logger.errorWithCause("TlsUtils", "Failed to get default trust manager", e);
			return null;
		}
	}

	/**
	 * Loads a key store from a raw resource.
	 */
	static KeyStore loadKeyStore(Context context, int resId, String keystoreType, String keystorePassword) {
		try {
			try (InputStream input = context.getResources().openRawResource(resId)) {
				final var keyStore = KeyStore.getInstance(keystoreType);
				// A wrong password or malformed data raises IOException or CertificateException,
				// which the catch below turns into null.
				keyStore.load(input, keystorePassword.toCharArray());
				return keyStore;
			}
		}
		catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
			Logger.errorWithCause("TlsUtils", "Failed to load key store", e);
			return null;
		}
	}

	private static KeyManager[] getKeyManagers(KeyStore keyStore, String keystorePassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final var factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password must unlock both the store and its private keys; keys stored under
		// another password fail with UnrecoverableKeyException.
		factory.init(keyStore, keystorePassword.toCharArray());
		return factory.getKeyManagers();
	}

	/**
	 * Creates an {@link SSLSocketFactory}, while configuring the required key managers and TLS versions.
	 */
	@Nullable
	static SSLSocketFactory createSocketFactory(KeyStore keyStore, String keystorePassword, TrustManager trustManager, String[] tlsVersions) {
		try {
			// A request list with no supported version makes buildSocketFactory throw
			// NoSuchAlgorithmException, which lands in this catch and yields null.
			return buildSocketFactory(tlsVersions, getKeyManagers(keyStore, keystorePassword), new TrustManager[]{trustManager});
		}
		catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException e) {
			Logger.errorWithCause("TlsUtils", "Failed to initialize key manager factory or SSL context", e);
			return null;
		}
	}

	private static SSLSocketFactory buildSocketFactory(String[] tlsVersions, KeyManager[] keyManagers, TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
		// Create SSL context
		final var sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagers, null);

			// Get supported protocols

			final var engine = sslContext.createSSLEngine();
			// A fresh engine from this context reports which protocol names the provider can
			// enable, giving the set the requested versions are matched against.
			final var supportedProtocols = engine.getSupportedProtocols();

			final var enabledProtocols = intersect(supportedProtocols, tlsVersions);

			if (enabledProtocols.length == 0)
				throw new NoSuchAlgorithmException("None of the requested TLS versions supported");

			// Wrapping is needed because the context's own factory would leave the provider's
			// default protocol set enabled on each socket.
			return new ProtocolsSocketFactory(sslContext.getSocketFactory(), enabledProtocols);
	}

	/**
	 * Enables the given TLS versions on every socket that the wrapped factory creates.
	 */
	private static class ProtocolsSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory factory;
		private final String[] protocols;

		ProtocolsSocketFactory(SSLSocketFactory factory, String[] protocols) {
			this.factory = factory;
			this.protocols = protocols;
		}

		/**
		 * Non-SSL sockets pass through unchanged; SSL sockets get exactly the intersected list,
		 * replacing whatever the wrapped factory had enabled.
		 */
		private Socket enableProtocols(Socket socket) {
			if (socket instanceof SSLSocket)
				((SSLSocket) socket).setEnabledProtocols(protocols);
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			// Every createSocket overload routes through enableProtocols, including this
			// unconnected one, so no creation path skips the protocol restriction.
			return enableProtocols(factory.createSocket());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return enableProtocols(factory.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return enableProtocols(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return enableProtocols(factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableProtocols(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
		}
	}

	/**
	 * Keeps the requested entries that match a supported name ignoring case, in requested order
	 * and spelling; for example, supported {TLSv1.2, TLSv1.3} and requested {TLSv1.3, TLSv1.1}
	 * give {TLSv1.3}. Duplicates in the request are kept.
	 */
	private static String[] intersect(String[] supportedProtocols, String[] requestedProtocols) {
		final List<String> enabledProtocols = new ArrayList<>();
		for (String requestedProtocol : requestedProtocols) {
			if (containsIgnoreCase(supportedProtocols, requestedProtocol))
				enabledProtocols.add(requestedProtocol);
		}

		return enabledProtocols.toArray(new String[0]);
	}

	private static boolean containsIgnoreCase(String[] arr, String str) {
		for (String item : arr) {
			// Calling equalsIgnoreCase on str tolerates null entries in arr, since a null argument
			// just returns false.
			if (str.equalsIgnoreCase(item))
				return true;
		}

		return false;
	}
}
