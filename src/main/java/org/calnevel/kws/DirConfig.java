/*
 * Builds the settings for one directory from a copy of a host's properties, loading the
 * directory's .kwsrc over that copy when the host's own kwsrc value is "true". The file's keys
 * then replace the host's for that directory only. HttpServer builds one of these for every
 * request.
 */
package org.calnevel.kws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.calnevel.kws.utils.StringUtils;

/**
 * The host's settings for one directory, overlaid with the directory's own .kwsrc file when the
 * host's kwsrc setting is true.
 */
public class DirConfig extends HostConfig {
	private static final Logger logger = LogManager.getLogger(DirConfig.class);
	public static final String KWSRC_FILE = ".kwsrc";

	public DirConfig(HostConfig host, File dir) {
		// The clone keeps keys loaded from .kwsrc out of the host's properties, which every other
		// directory and request also reads.
		super(host.getName(), (Properties) host.properties.clone());

		File rc = new File(dir, KWSRC_FILE);
		if ("true".equals(host.get(Key.KWSRC)) && rc.isFile()) {
			try (InputStream in = new FileInputStream(rc)) {
				properties.load(in);
			} catch (IOException e) {
				logger.error("Reading " + rc + " failed: " + e);
			}
		}
	}

	/**
	 * Whether a directory entry may be listed: its name matches dir.index.pattern and it isn't a
	 * .kwsrc file.
	 */
	public boolean isIndexable(String name) {
		// Any name ending in ".kwsrc" is left out, even where the pattern matches it.
		return StringUtils.matches(name, get(Key.DIR_INDEX_PATTERN)) && !name.endsWith(KWSRC_FILE);
	}
}
