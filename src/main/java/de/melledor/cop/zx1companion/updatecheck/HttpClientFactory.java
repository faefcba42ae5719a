/*
 * Builds an OkHttp client that presents a PKCS12 client certificate from a raw resource, checks
 * servers against the platform's default trust store, and limits sockets to the TLS versions
 * listed in a string-array resource. A failed step ends in one logged error and a null result,
 * which the caller has to handle.
 */
package de.melledor.cop.zx1companion.updatecheck;

import android.content.Context;

import app.core.Logger;
import app.pairing.SecretDecryptor;

import okhttp3.OkHttpClient;

import de.melledor.cop.zx1companion.R;

import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility class for creating HTTP client instances, configurable using resources.
 */
abstract class HttpClientFactory {

	static OkHttpClient createClient(Context context) {
		KeyStore keyStore = TlsUtils.loadKeyStore(context, R.raw.zx1comp_clientcert, "PKCS12", getKeystorePassword());
		X509TrustManager trustManager = TlsUtils.getDefaultTrustManager();

		if (keyStore != null && trustManager != null) {
			SSLSocketFactory socketFactory = TlsUtils.createSocketFactory(keyStore, getKeystorePassword(), trustManager, getTlsVersions(context));
			if (socketFactory != null)
				return new OkHttpClient.Builder()
						.sslSocketFactory(socketFactory, trustManager)
						.build();
		}

		Logger.error("AppUpdateHttpClient", "Failed to initialize SSL context for HTTP client");
		return null;
	}

	private static String getKeystorePassword() {
		try {
			// Any decryption exception is rethrown as IllegalStateException, so createClient
			// throws here instead of returning null.
			return SecretDecryptor.decryptString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String[] getTlsVersions(Context context) {
		return context.getResources().getStringArray(R.array.config_update_check_tls_versions);
	}
}
