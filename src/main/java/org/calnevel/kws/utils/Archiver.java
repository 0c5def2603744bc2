package org.calnevel.kws.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.calnevel.jtar.TarEntry;
import org.calnevel.jtar.TarOutputStream;
import org.calnevel.jtar.TarUtils;

/**
 * Archiver - Archiving / Compressing utility
 * 
 * 
 */
public class Archiver {
	public static final int BUFFER_SIZE = 8192;

	/**
	 * Creates a TAR archive of the specified files in the specified directory
	 * 
	 * @param dir
	 * @param files
	 * @param tos
	 * @throws IOException
	 */
	public static void tar(String dir, File files, String pattern, TarOutputStream tos) throws IOException {
		// list() returns null when files is a plain file (or cannot be read), so that case falls
		// back to the single name below.
		String[] fl = files.list();

		// A plain file becomes a one-name list, so the loop runs once with fe left as files
		// itself.
		fl = fl == null ? new String[] { files.getName() } : fl;

		// Without dir, a plain file goes to the archive root and a directory's contents go under
		// "name/"; recursive calls pass the parent prefix, so "a/" and "b" give "a/b/".
		String prefix = (dir == null) ? ((files.isFile()) ? "" : files.getName() + "/") : dir + files.getName() + "/";

		for(int i = 0; i < fl.length; i++) {
			// check pattern
			if(!StringUtils.matches(fl[i], pattern)) {
				continue;
			}

			// skip kwsrc files
			if(fl[i].endsWith(".kwsrc")) {
				continue;
			}

			File fe = files;

			int c;
			byte data[] = new byte[BUFFER_SIZE];
			TarEntry entry = null;

			if(files.isDirectory()) {
				fe = new File(files, fl[i]);
			}

			// Entries are written in listing order, and each file's bytes go straight after its
			// header.
			if(!fe.isDirectory()) {
				FileInputStream fi = new FileInputStream(fe);
				BufferedInputStream origin = new BufferedInputStream(fi);

				entry = new TarEntry(fe, prefix + fl[i]);
				tos.putNextEntry(entry);

				try {
					while((c = origin.read(data)) != -1) {
						tos.write(data, 0, c);
					}

					tos.flush();
				}finally {
					origin.close();
				}
			}else {
				String sub[] = fe.list();
				// skip empty dirs
				if(sub == null || sub.length == 0) {
					entry = new TarEntry(fe, prefix + fl[i] + "/");
					tos.putNextEntry(entry);
					continue;
				}

				// tos is left open; the caller owns closing it.
				tar(prefix, fe, ".*", tos);
			}
		}
	}

	/**
	 * Gets estimated tar file size
	 * 
	 * @param path
	 * @return
	 */
	public static long tarSize(File path) {
		return TarUtils.calculateTarSize(path);
	}

	/**
	 * Creates a zip archive of the specified files in the specified directory
	 * 
	 * @param dir
	 * @param files
	 * @param zos
	 * @throws IOException
	 */
	public static void zip(String dir, File files, String pattern, ZipOutputStream zos) throws IOException {
		// Same walk and prefix rules as tar.
		String[] fl = files.list();

		fl = fl == null ? new String[] { files.getName() } : fl;

		String prefix = (dir == null) ? ((files.isFile()) ? "" : files.getName() + "/") : dir + files.getName() + "/";

		for(int i = 0; i < fl.length; i++) {
			// check pattern
			if(!StringUtils.matches(fl[i], pattern)) {
				continue;
			}

			// skip kwsrc files
			if(fl[i].endsWith(".kwsrc")) {
				continue;
			}

			File fe = files;

			int c;
			byte data[] = new byte[BUFFER_SIZE];
			ZipEntry entry = null;

			if(files.isDirectory()) {
				fe = new File(files, fl[i]);
			}

			if(!fe.isDirectory()) {
				FileInputStream fi = new FileInputStream(fe);
				BufferedInputStream origin = new BufferedInputStream(fi);

				entry = new ZipEntry(prefix + fl[i]);
				zos.putNextEntry(entry);

				try {
					while((c = origin.read(data)) != -1) {
						zos.write(data, 0, c);
					}

					zos.flush();
				}finally {
					origin.close();
				}
			}else {
				String sub[] = fe.list();
				// skip empty dirs
				if(sub == null || sub.length == 0) {
					// A trailing "/" is how zip marks a directory entry.
					entry = new ZipEntry(prefix + fl[i] + "/");
					zos.putNextEntry(entry);
					continue;
				}

				zip(prefix, fe, ".*", zos);
			}
		}
	}

	/**
	 * Gzip compression
	 * 
	 * @param srcFile
	 * @param gos
	 * @throws IOException
	 */
	public static void gzip(File srcFile, GZIPOutputStream gos) throws IOException {
		// Only writes and flushes; the caller must finish or close gos for the gzip trailer to be
		// written.
		FileInputStream fi = new FileInputStream(srcFile);
		BufferedInputStream in = new BufferedInputStream(fi, BUFFER_SIZE);

		int c;
		byte data[] = new byte[BUFFER_SIZE];
		try {
			while((c = in.read(data)) != -1) {
				gos.write(data, 0, c);
			}

			gos.flush();
		}finally {
			in.close();
		}
	}
}
