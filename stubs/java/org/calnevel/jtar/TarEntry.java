/*
 * Stand-in for the maker's jtar library, which can't be had here: a tar entry for a file under a
 * given name, as Apache Commons Compress writes it.
 */
package org.calnevel.jtar;

import java.io.File;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarEntry extends TarArchiveEntry {
	public TarEntry(File file, String entryName) {
		super(file, entryName);
	}
}
