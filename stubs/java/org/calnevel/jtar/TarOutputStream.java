/*
 * Stand-in for the maker's jtar library, which can't be had here: a tar stream written by Apache
 * Commons Compress, where each putNextEntry ends the entry before it and close ends the last.
 */
package org.calnevel.jtar;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

public class TarOutputStream extends TarArchiveOutputStream {
	private boolean entryOpen;

	public TarOutputStream(OutputStream out) {
		// One record a block, so the archive ends right after its two end records.
		super(out, TarConstants.DEFAULT_RCDSIZE);
		setLongFileMode(LONGFILE_POSIX);
	}

	public void putNextEntry(TarEntry entry) throws IOException {
		closeEntry();
		putArchiveEntry(entry);
		entryOpen = true;
	}

	@Override
	public void finish() throws IOException {
		closeEntry();
		super.finish();
	}

	private void closeEntry() throws IOException {
		if (entryOpen) {
			closeArchiveEntry();
			entryOpen = false;
		}
	}
}
