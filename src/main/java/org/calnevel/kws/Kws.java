package org.calnevel.kws;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.calnevel.kws.utils.StringUtils;

public class Kws extends Thread {
	private final static Logger logger = LogManager.getLogger(Kws.class);

	/**
	 * Per-host settings, either parsed by loadConfig or passed in directly.
	 */
	protected List<HostConfig> hostConfig = new ArrayList<>();
	/**
	 * Global configuration. loadConfig also reads each host's prefixed keys from it.
	 */
	protected Properties root;

	/**
	 * Static, so any constructor or a setProductProperties call changes what every instance
	 * reports.
	 */
	protected static Properties productProperties;
	/**
	 * Stays null until run starts, which makes shutdown a no-op before then.
	 */
	private List<HttpServer> servers;

	/**
	 * Loads product properties from the classpath first, then the configuration stream.
	 */
	public Kws(InputStream configFile) {
		loadProperties();
		loadConfig(configFile);
		init();
	}

	public Kws(InputStream configFile, Properties productProperties) {
		Kws.productProperties = productProperties;
		loadConfig(configFile);
		init();
	}

	/**
	 * Skips parsing: the host configs are used as given, and root supplies only log and MIME
	 * settings. No security provider is installed on this path.
	 */
	public Kws(List<HostConfig> hostConfig, Properties root, Properties productProperties) {
		Kws.productProperties = productProperties;
		this.root = root;

		HttpFileLogger.initializeLogs(root);
		this.hostConfig = hostConfig;
		init();
	}

	/**
	 * The banner is logged only when a product name is available. Built-in MIME types are
	 * initialized before any external mime file is loaded.
	 */
	private void init() {
		if (getProductProperty(ProductProperties.NAME) != null) {
			logger.info(getProductProperty(ProductProperties.NAME) + " v-" + getProductProperty(ProductProperties.VERSION));
			logger.info(getProductProperty(ProductProperties.COPYRIGHT));
		}

		MimeType.initialize();
		if (root.getProperty(HostConfig.Key.MIME_FILE.value()) != null) {
			logger.verbose("Loading external mime types...");
			MimeType.loadExternal(root.getProperty(HostConfig.Key.MIME_FILE.value()));
		}
	}

	private void loadConfig(InputStream config) {
		logger.verbose("Loading server configuration...");
		root = new Properties();
		try {
			// The security provider is installed before hosts are parsed because it writes its
			// name into root, and each host copies that name below.
			root.load(config);
			initializeSecurityProvider(root);
			HttpFileLogger.initializeLogs(root);

			String h = root.getProperty("hosts");
			if (h == null) {
				// A config without "hosts" aborts with an unchecked exception, as does an
				// IOException below.
				throw new RuntimeException("");
			}

			// Names are trimmed, so "hosts=main, admin" gives hosts "main" and "admin". For
			// "main", each setting is read from "main.<key>", falls back to the key's default, and
			// is stored under the bare key.
			String[] hosts = h.split(",");

			for (String host : hosts) {
				host = host.trim();
				Properties p = new Properties();

				p.setProperty(HostConfig.Key.HOME.value(), root.getProperty(host + "." + HostConfig.Key.HOME.value(), HostConfig.Key.HOME.defaultValue()));
				p.setProperty(HostConfig.Key.PORT.value(), root.getProperty(host + "." + HostConfig.Key.PORT.value(), HostConfig.Key.PORT.defaultValue()));
				p.setProperty(HostConfig.Key.BIND.value(), root.getProperty(host + "." + HostConfig.Key.BIND.value(), HostConfig.Key.BIND.defaultValue()));
				p.setProperty(HostConfig.Key.REQUEST_POOL.value(), root.getProperty(host + "." + HostConfig.Key.REQUEST_POOL.value(), HostConfig.Key.REQUEST_POOL.defaultValue()));
				p.setProperty(HostConfig.Key.REQUEST_TIMEOUT.value(), root.getProperty(host + "." + HostConfig.Key.REQUEST_TIMEOUT.value(), HostConfig.Key.REQUEST_TIMEOUT.defaultValue()));

				p.setProperty(HostConfig.Key.DIR_INDEX.value(), root.getProperty(host + "." + HostConfig.Key.DIR_INDEX.value(), HostConfig.Key.DIR_INDEX.defaultValue()));
				p.setProperty(HostConfig.Key.DIR_INDEX_FORMAT.value(), root.getProperty(host + "." + HostConfig.Key.DIR_INDEX_FORMAT.value(), HostConfig.Key.DIR_INDEX_FORMAT.defaultValue()));
				p.setProperty(HostConfig.Key.DIR_WELCOME.value(), root.getProperty(host + "." + HostConfig.Key.DIR_WELCOME.value(), HostConfig.Key.DIR_WELCOME.defaultValue()));
				p.setProperty(HostConfig.Key.DIR_INDEX_PATTERN.value(), root.getProperty(host + "." + HostConfig.Key.DIR_INDEX_PATTERN.value(), HostConfig.Key.DIR_INDEX_PATTERN.defaultValue()));
				p.setProperty(HostConfig.Key.DIR_DOWNLOAD.value(), root.getProperty(host + "." + HostConfig.Key.DIR_DOWNLOAD.value(), HostConfig.Key.DIR_DOWNLOAD.defaultValue()));

				p.setProperty(HostConfig.Key.FILE_COMPRESSION.value(), root.getProperty(host + "." + HostConfig.Key.FILE_COMPRESSION.value(), HostConfig.Key.FILE_COMPRESSION.defaultValue()));

				p.setProperty(HostConfig.Key.MIME.value(), root.getProperty(host + "." + HostConfig.Key.MIME.value(), HostConfig.Key.MIME.defaultValue()));
				p.setProperty(HostConfig.Key.HTTP.value(), root.getProperty(host + "." + HostConfig.Key.HTTP.value(), HostConfig.Key.HTTP.defaultValue()));
				p.setProperty(HostConfig.Key.SSI.value(), root.getProperty(host + "." + HostConfig.Key.SSI.value(), HostConfig.Key.SSI.defaultValue()));

				p.setProperty(HostConfig.Key.ENCRYPT.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT.value(), HostConfig.Key.ENCRYPT.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_ALGO.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_ALGO.value(), HostConfig.Key.ENCRYPT_ALGO.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_PASS.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_PASS.value(), HostConfig.Key.ENCRYPT_PASS.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_KEY_ALGO.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_KEY_ALGO.value(), HostConfig.Key.ENCRYPT_KEY_ALGO.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_KEY_SIZE.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_KEY_SIZE.value(), HostConfig.Key.ENCRYPT_KEY_SIZE.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_ITERATIONS.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_ITERATIONS.value(), HostConfig.Key.ENCRYPT_ITERATIONS.defaultValue()));
				p.setProperty(HostConfig.Key.ENCRYPT_SALT.value(), root.getProperty(host + "." + HostConfig.Key.ENCRYPT_SALT.value(), HostConfig.Key.ENCRYPT_SALT.defaultValue()));

				p.setProperty(HostConfig.Key.SSL.value(), root.getProperty(host + "." + HostConfig.Key.SSL.value(), HostConfig.Key.SSL.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_PORT.value(), root.getProperty(host + "." + HostConfig.Key.SSL_PORT.value(), HostConfig.Key.SSL_PORT.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_KEYSTORE.value(), root.getProperty(host + "." + HostConfig.Key.SSL_KEYSTORE.value(), HostConfig.Key.SSL_KEYSTORE.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_KEYSTORE_TYPE.value(), root.getProperty(host + "." + HostConfig.Key.SSL_KEYSTORE_TYPE.value(), HostConfig.Key.SSL_KEYSTORE_TYPE.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_KEYSTORE_PASS.value(), root.getProperty(host + "." + HostConfig.Key.SSL_KEYSTORE_PASS.value(), HostConfig.Key.SSL_KEYSTORE_PASS.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_KEYMANAGER.value(), root.getProperty(host + "." + HostConfig.Key.SSL_KEYMANAGER.value(), HostConfig.Key.SSL_KEYMANAGER.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_KEYSTORE_KEYPASS.value(), root.getProperty(host + "." + HostConfig.Key.SSL_KEYSTORE_KEYPASS.value(), HostConfig.Key.SSL_KEYSTORE_KEYPASS.defaultValue()));
				p.setProperty(HostConfig.Key.SSL_PROTOCOL.value(), root.getProperty(host + "." + HostConfig.Key.SSL_PROTOCOL.value(), HostConfig.Key.SSL_PROTOCOL.defaultValue()));

				p.setProperty(HostConfig.Key.KWSRC.value(), root.getProperty(host + "." + HostConfig.Key.KWSRC.value(), HostConfig.Key.KWSRC.defaultValue()));

				p.setProperty(HostConfig.Key.AUTH.value(), root.getProperty(host + "." + HostConfig.Key.AUTH.value(), HostConfig.Key.AUTH.defaultValue()));
				p.setProperty(HostConfig.Key.AUTH_TYPE.value(), root.getProperty(host + "." + HostConfig.Key.AUTH_TYPE.value(), HostConfig.Key.AUTH_TYPE.defaultValue()));
				p.setProperty(HostConfig.Key.AUTH_REALM.value(), root.getProperty(host + "." + HostConfig.Key.AUTH_REALM.value(), HostConfig.Key.AUTH_REALM.defaultValue()));
				p.setProperty(HostConfig.Key.AUTH_USERS.value(), root.getProperty(host + "." + HostConfig.Key.AUTH_USERS.value(), HostConfig.Key.AUTH_USERS.defaultValue()));

				// Each listed user gets a password read from "<host>.<password key>.<user>" and
				// stored as "<password key>.<user>". User names are not trimmed, so "a, b" looks
				// up " b".
				String[] users = p.getProperty(HostConfig.Key.AUTH_USERS.value()).split(",");
				for (String user : users) {
					p.setProperty(HostConfig.Key.AUTH_PASSWORD.value() + "." + user, root.getProperty(host + "." + HostConfig.Key.AUTH_PASSWORD.value() + "." + user, HostConfig.Key.AUTH_PASSWORD.defaultValue()));
				}

				// Provider settings are read without a host prefix, so every host gets the same
				// values. The name is the one initializeSecurityProvider stored in root.
				p.setProperty(HostConfig.Key.SECURITY_PROVIDER.value(), root.getProperty(HostConfig.Key.SECURITY_PROVIDER.value(), HostConfig.Key.SECURITY_PROVIDER.defaultValue()));
				p.setProperty(HostConfig.Key.SECURITY_PROVIDER_NAME.value(), root.getProperty(HostConfig.Key.SECURITY_PROVIDER_NAME.value(), HostConfig.Key.SECURITY_PROVIDER_NAME.defaultValue()));

				this.hostConfig.add(new HostConfig(host, p));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads the named Provider class through its no-arg constructor and inserts it at position 1,
	 * the most preferred slot. It then records the provider's getName() in root. Any exception is
	 * printed and logged, and construction continues.
	 */
	private static void initializeSecurityProvider(Properties root) {

		String sp = root.getProperty(HostConfig.Key.SECURITY_PROVIDER.value());
		if (!StringUtils.isEmpty(sp)) {
			try {
				Class<?> c = Class.forName(sp);
				Provider p = (Provider) c.newInstance();

				Security.insertProviderAt(p, 1);
				root.setProperty(HostConfig.Key.SECURITY_PROVIDER_NAME.value(), p.getName());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}

	/**
	 * Reads the bundled properties resource. An IOException is printed and leaves the properties
	 * empty.
	 */
	private static void loadProperties() {
		logger.debug("Loading product properties.");

		productProperties = new Properties();
		try {
			productProperties.load(Kws.class.getClassLoader().getResourceAsStream("org/xeustechnologies/kws/kws.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads lazily on first use. The key is the enum name in lower case, so VERSION reads
	 * "version", and a missing key yields "".
	 */
	public static String getProductProperty(ProductProperties pp) {
		if (productProperties == null) {
			loadProperties();
		}
		return productProperties == null ? null : productProperties.getProperty(pp.name().toLowerCase(), "");
	}

	public static void setProductProperties(Properties productProperties) {
		Kws.productProperties = productProperties;
	}

	/**
	 * Starts the server with the config file whose path is the first argument.
	 */
	public static void main(String[] args) throws IOException {
		// Thread.start runs run() on a new thread, so main returns while the servers keep going.
		new Kws(new FileInputStream(args[0])).start();
	}

	@Override
	public void run() {
		servers = new ArrayList<>();
		logger.verbose("Preparing hosts...");
		// A host with both SSL and HTTP enabled gets two servers, the HTTPS one first.
		for (final HostConfig cfg : hostConfig) {
			if ("true".equals(cfg.get(HostConfig.Key.SSL))) {
				servers.add(new HttpsServer(cfg));
			}

			if ("true".equals(cfg.get(HostConfig.Key.HTTP))) {
				servers.add(new HttpServer(cfg));
			}
		}

		if (servers.size() == 0) {
			logger.error("No host configuration found.");
		} else {
			logger.info("Starting server...");
			// All servers start before any join, so they run concurrently. Joins go in list order,
			// and an interrupt during one join is printed before the next join proceeds.
			for (HttpServer server : servers) {
				server.start();
			}

			for (HttpServer server : servers) {
				try {
					server.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void shutdown() {
		if (servers != null) {
			logger.info("Shutting down server...");

			// Each server is asked to shut down and then interrupted. Logs are closed only after
			// every server has been signalled.
			for (HttpServer server : servers) {
				server.shutdown();
				server.interrupt();
			}

			HttpFileLogger.closeLogs();
			logger.info("Shutting down complete.");
		}
	}

	/**
	 * Constants whose lowercased names are the keys read by getProductProperty.
	 */
	public enum ProductProperties {
		NAME, VERSION, COPYRIGHT
	}
}
