/*
 * Splits a multipart body, read line by line from a stream, into MultipartItem objects. parse
 * expects the stream to be past the request headers and the boundary to be given without its
 * leading dashes. It skips lines until a "--boundary" delimiter and reads the part's
 * Content-Disposition line for name and filename. For file parts only, it also reads a
 * Content-Type line, then consumes one more line and buffers body lines until the next delimiter.
 * Items go into a list held by the instance, so repeated parse calls on one object return a list
 * that also holds earlier items.
 */
package org.calnevel.kws;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.calnevel.kws.utils.IOUtils;
import org.calnevel.kws.utils.StringUtils;

public class MultipartParser {

	private final List<MultipartItem> multipartItems = new ArrayList<MultipartItem>();

	public List<MultipartItem> parse(InputStream in, String boundary) throws Exception {
		String line = IOUtils.readLine(in);
		// Runs until the closing delimiter "--boundary--"; any line that is not a delimiter is
		// skipped by the else branch.
		while (!line.equals("--" + boundary + "--")) {

			if (line.equals("--" + boundary)) {

				String fieldName = "";
				String filename = null;
				String contentType = "";

				line = IOUtils.readLine(in);

				// Drops the header name: in "Content-Disposition: form-data; name="a"" the text
				// after the colon is kept, and metapart then starts after the first semicolon.
				line = line.substring(line.indexOf(":") + 1);

				String metapart = line.substring(line.indexOf(";") + 1);

				String[] cdp = metapart.split(";");

				for (String part : cdp) {
					part = part.trim();

					// Quotes stay in the values here and are trimmed from name and filename when
					// the item is filled.
					String[] pp = part.split("=");

					if (pp[0].equals("name")) {
						fieldName = pp[1];
					} else if (pp[0].equals("filename")) {
						// Backslashes become slashes, so a client-sent path in either style keeps
						// only the part after its last separator.
						pp[1] = pp[1].replace('\\', '/');
						filename = pp[1].substring(pp[1].lastIndexOf("/") + 1);
					}

				}

				// Only file parts read a Content-Type line; its value is the text after the first
				// colon.
				if (filename != null) {
					line = IOUtils.readLine(in);
					String[] ctp = line.split(":");
					contentType = ctp[1].trim();
				}
				// Consumes the line that ends the part headers before body lines are collected.
				line = IOUtils.readLine(in);

				MultipartItem item = new MultipartItem();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				while (true) {
					byte[] bytes = IOUtils.readLineBytes(in);

					if (bytes.length > 0) {
						// The last byte of the raw line is left out only for the delimiter test;
						// the full raw line is what gets buffered below.
						line = new String(bytes, 0, bytes.length - 1);

						if (line.startsWith("--" + boundary)) {
							// The CR LF before the boundary belongs to the delimiter, not to the part.
							int length = bos.size() - 2;

							if (filename != null) {
								item.setFileName(StringUtils.trim(filename, '"'));
								item.setName(StringUtils.trim(fieldName, '"'));
								item.setContentType(contentType);
								item.setFileInputStream(new ByteArrayInputStream(bos.toByteArray(), 0, length));
							} else {
								item.setName(StringUtils.trim(fieldName, '"'));
								// Plain field values are decoded with the platform default
								// charset.
								item.setValue(new String(bos.toByteArray(), 0, length));
							}

							multipartItems.add(item);
							break;
						}
					}

					bos.write(bytes, 0, bytes.length);
					// A newline follows every buffered line, including the last one before the
					// delimiter.
					bos.write('\n');
				}

			} else {
				line = IOUtils.readLine(in);
			}
		}

		return multipartItems;
	}

	/**
	 * Manual driver: reads the classpath resource "test", prints lines through the Content-Type
	 * header, takes the boundary from that header, skips one line, then parses and prints every
	 * item.
	 */
	public static void main(String[] args) throws Exception {
		InputStream is = MultipartParser.class.getClassLoader().getResourceAsStream("test");

		String line;
		do {
			line = IOUtils.readLine(is);
			System.out.println(line);
		} while (!line.toLowerCase().startsWith("content-type"));

		// Traced on "Content-Type: multipart/form-data; boundary=xyz": the text after ":" gives "
		// multipart/form-data; boundary=xyz", the second ";" piece gives " boundary=xyz", and the
		// text after "=" gives xyz.
		String boundary = line.split(":")[1].split(";")[1].split("=")[1];
		System.out.println(boundary);

		line = IOUtils.readLine(is);
		System.out.println(line);

		MultipartParser p = new MultipartParser();

		List<MultipartItem> items = p.parse(is, boundary);

		System.out.println(items.size());

		for (MultipartItem item : items) {
			if (item.isFileItem()) {
				System.out.println(item.getName());

				BufferedInputStream in = new BufferedInputStream(item.getFileInputStream());

				byte[] buffer = new byte[1024];

				int res;

				while ((res = in.read(buffer)) != -1) {
					System.out.println(new String(buffer, 0, res));
				}
			} else {
				System.out.println(item.getName() + " : " + item.getValue());
			}
		}
	}

}
