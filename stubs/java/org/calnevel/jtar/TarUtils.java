/*
 * Stand-in for the maker's jtar library, which can't be had here: the size of the tar that
 * Archiver.tar writes for a path, a header record for each file and empty directory, the file's
 * data in whole records, and the two end records.
 */
package org.calnevel.jtar;

import java.io.File;

import org.apache.commons.compress.archivers.tar.TarConstants;

public class TarUtils {
	public static long calculateTarSize(File path) {
		return entriesSize(path) + 2 * TarConstants.DEFAULT_RCDSIZE;
	}

	private static long entriesSize(File path) {
		String[] names = path.list();
		if (names == null) {
			long records = (path.length() + TarConstants.DEFAULT_RCDSIZE - 1) / TarConstants.DEFAULT_RCDSIZE;
			return (1 + records) * TarConstants.DEFAULT_RCDSIZE;
		}
		long size = names.length == 0 ? TarConstants.DEFAULT_RCDSIZE : 0;
		for (String name : names) {
			size += entriesSize(new File(path, name));
		}
		return size;
	}
}
