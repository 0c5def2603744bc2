/*
 * TLS variant of HttpServer. The constructor checks the host config and fixes the SSL port,
 * keystore type and key manager algorithm. The overridden initializeServer then builds an
 * SSLContext from the keystore and opens an SSL server socket on that port.
 */
package org.calnevel.kws;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.calnevel.kws.utils.StringUtils;

public class HttpsServer extends HttpServer {
	private String keyManager;
	private String keyStoreType;

	public HttpsServer(HostConfig config) {
		super(config);
		// Runs after super, so the inherited config is already set. A missing keystore path fails
		// construction with IllegalArgumentException.
		this.validateConfig();
	}

	private void validateConfig() {
		if (StringUtils.isEmpty(config.get(HostConfig.Key.SSL_KEYSTORE))) {
			throw new IllegalArgumentException("Key store not specified");
		}

		// Replaces the inherited port with the SSL port, passing the SSL port key's default as the
		// fallback.
		port = StringUtils.toInt(config.get(HostConfig.Key.SSL_PORT), Integer.parseInt(HostConfig.Key.SSL_PORT.defaultValue()));

		this.keyStoreType = config.get(HostConfig.Key.SSL_KEYSTORE_TYPE);
		this.keyStoreType = StringUtils.isEmpty(keyStoreType) ? KeyStore.getDefaultType() : keyStoreType;

		this.keyManager = config.get(HostConfig.Key.SSL_KEYMANAGER);
		this.keyManager = StringUtils.isEmpty(keyManager) ? KeyManagerFactory.getDefaultAlgorithm() : keyManager;
	}

	@Override
	protected void initializeServer() throws Exception {
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		try (FileInputStream in = new FileInputStream(config.get(HostConfig.Key.SSL_KEYSTORE))) {
			ks.load(in, config.get(HostConfig.Key.SSL_KEYSTORE_PASS).toCharArray());
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManager);
		kmf.init(ks, config.get(HostConfig.Key.SSL_KEYSTORE_KEYPASS).toCharArray());

		SSLContext sc = SSLContext.getInstance(config.get(HostConfig.Key.SSL_PROTOCOL));
		// Null trust managers and a null random source make the context use the default
		// implementations, so only the key managers come from the host config.
		sc.init(kmf.getKeyManagers(), null, null);
		SSLServerSocketFactory ssf = sc.getServerSocketFactory();

		serverSocket = ssf.createServerSocket(port, 10, bindAddress());
	}

	public String getKeyManager() {
		return keyManager;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}
}
