/*
 * Reads lines ended by LF or CR LF one byte per read call. Nothing past the newline is consumed,
 * so a request body can be read next from the same stream.
 */
package org.calnevel.kws.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Line reading straight from a stream, so that what follows the line stays in the stream.
 */
public class IOUtils {

	/**
	 * The line without its CR LF.
	 */
	public static String readLine(InputStream in) throws IOException {
		byte[] line = readLineBytes(in);
		// Only one trailing CR is removed. Example: the bytes "GET / HTTP/1.0\r" give "GET /
		// HTTP/1.0".
		int length = line.length > 0 && line[line.length - 1] == '\r' ? line.length - 1 : line.length;
		return new String(line, 0, length, "UTF-8");
	}

	/**
	 * The bytes before the next LF, a CR before it kept. At the end of the stream, the bytes read
	 * so far; with none, EOFException.
	 */
	public static byte[] readLineBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			bos.write(c);
		}
		// A bare LF gives an empty array, which marks the end of the headers. EOF throws only when
		// nothing was read.
		if (c == -1 && bos.size() == 0) {
			throw new EOFException();
		}
		return bos.toByteArray();
	}
}
