/*
 * Holds one host's settings as strings in a Properties object and reads them by Key. Each Key
 * pairs a property name with the default given when the properties lack that name. get(String)
 * serves names built at run time, and its fallback is the empty string instead. Callers parse
 * values themselves or compare them, as in "true".equals(get(Key.AUTH)).
 */
package org.calnevel.kws;

import java.util.Properties;

/**
 * The settings of one host. A key that the properties don't hold gives its default.
 */
public class HostConfig {
	protected final String name;
	/**
	 * Subclasses load into this object; DirConfig loads .kwsrc keys into its own clone.
	 */
	protected final Properties properties;

	public HostConfig(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String get(Key key) {
		// Example: with no "port" property, get(Key.PORT) gives "8080". A line "port=" gives ""
		// rather than the default, because the key is present.
		return properties.getProperty(key.value(), key.defaultValue());
	}

	/**
	 * For keys built from a Key and a suffix, such as "auth.password.<user>"; a missing one gives "".
	 */
	public String get(String key) {
		return properties.getProperty(key, "");
	}

	/**
	 * Each constant's value is the property name in the config, and defaultValue is what get
	 * returns when that name is absent.
	 */
	public enum Key {
		HOME("home", ""),
		PORT("port", "8080"),
		BIND("bind", ""),
		REQUEST_POOL("request.pool", "10"),
		REQUEST_TIMEOUT("request.timeout", "15000"),
		DIR_INDEX("dir.index", "true"),
		DIR_INDEX_FORMAT("dir.index.format", "json,xml"),
		DIR_WELCOME("dir.welcome", "index.html"),
		DIR_INDEX_PATTERN("dir.index.pattern", ".*"),
		DIR_DOWNLOAD("dir.download", "false"),
		FILE_COMPRESSION("file.compression", "false"),
		MIME("mime", "true"),
		MIME_FILE("mime.file", ""),
		HTTP("http", "true"),
		SSI("ssi", "false"),
		ENCRYPT("encrypt", "false"),
		ENCRYPT_ALGO("encrypt.algo", ""),
		ENCRYPT_PASS("encrypt.pass", ""),
		ENCRYPT_KEY_ALGO("encrypt.key.algo", ""),
		ENCRYPT_KEY_SIZE("encrypt.key.size", ""),
		ENCRYPT_ITERATIONS("encrypt.iterations", ""),
		ENCRYPT_SALT("encrypt.salt", ""),
		SSL("ssl", "false"),
		SSL_PORT("ssl.port", "8443"),
		SSL_KEYSTORE("ssl.keystore", ""),
		SSL_KEYSTORE_TYPE("ssl.keystore.type", ""),
		SSL_KEYSTORE_PASS("ssl.keystore.pass", ""),
		SSL_KEYMANAGER("ssl.keymanager", ""),
		SSL_KEYSTORE_KEYPASS("ssl.keystore.keypass", ""),
		SSL_PROTOCOL("ssl.protocol", "TLS"),
		/**
		 * DirConfig reads this from the host's settings, not the directory's, to decide whether a
		 * .kwsrc is loaded at all.
		 */
		KWSRC("kwsrc", "true"),
		AUTH("auth", "false"),
		AUTH_TYPE("auth.type", "basic"),
		AUTH_REALM("auth.realm", ""),
		AUTH_USERS("auth.users", ""),
		AUTH_PASSWORD("auth.password", ""),
		SECURITY_PROVIDER("security.provider", ""),
		SECURITY_PROVIDER_NAME("security.provider.name", "");

		private final String value;
		private final String defaultValue;

		Key(String value, String defaultValue) {
			this.value = value;
			this.defaultValue = defaultValue;
		}

		public String value() {
			return value;
		}

		public String defaultValue() {
			return defaultValue;
		}
	}
}
