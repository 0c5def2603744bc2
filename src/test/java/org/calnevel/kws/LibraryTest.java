/*
 * Runs fixed inputs through the library's helpers and compares exact outputs: multipart parsing
 * and its sample main, tar writing against tar size prediction, MIME lookups, digests, HTTP
 * parameter and URI coding, and string and date helpers. The tests share no state except
 * System.out, which one test swaps and then restores. The TemporaryFolder rule gives each test a
 * fresh directory.
 */
package org.calnevel.kws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.calnevel.jtar.TarOutputStream;
import org.calnevel.kws.utils.Archiver;
import org.calnevel.kws.utils.Crypto;
import org.calnevel.kws.utils.DateUtils;
import org.calnevel.kws.utils.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void multipartParserGivesFieldsAndFiles() throws Exception {
		// The first part's value holds a CRLF of its own, which must survive. Only the CRLF just
		// before each boundary line is dropped, as the two asserted values show.
		String body = "--b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHi\r\nthere\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"up\"; filename=\"C:\\dir\\f.txt\"\r\nContent-Type: text/plain\r\n\r\nline 1\r\nline 2\r\n--b--\r\n";
		List<MultipartItem> items = new MultipartParser().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "b");

		assertEquals(2, items.size());
		assertFalse(items.get(0).isFileItem());
		assertEquals("title=Hi\r\nthere", items.get(0).getName() + "=" + items.get(0).getValue());
		assertTrue(items.get(1).isFileItem());
		assertEquals("up", items.get(1).getName());
		assertEquals("line 1\r\nline 2", new String(items.get(1).getFileInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void multipartMainPrintsTheSampleRequest() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush makes every println reach the buffer before it is read. The finally puts the
		// console back even if main throws, so later tests still print.
		System.setOut(new PrintStream(out, true));
		try {
			MultipartParser.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("\n2\ntitle : A sample form\nfile\nHello from the file."));
	}

	@Test
	public void tarSizeIsTheSizeOfTheTar() throws Exception {
		File dir = tmp.newFolder("d");
		Files.write(new File(dir, "a.txt").toPath(), new byte[700]);
		new File(dir, "empty").mkdir();
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarOutputStream tos = new TarOutputStream(tar)) {
			Archiver.tar(null, dir, ".*", tos);
		}
		// two headers, two records of data, two end records
		assertEquals(6 * 512, tar.size());
		// tarSize works from the directory alone, without writing anything. Its result must still
		// equal the byte count of the archive just built, headers and end records included.
		assertEquals(tar.size(), Archiver.tarSize(dir));
	}

	@Test
	public void mimeTypesAndExtensions() {
		MimeType.initialize();
		assertEquals("text/html", MimeType.getInstance().getMimeType("htm"));
		assertEquals(MimeType.MIME_DEFAULT_BINARY, MimeType.getInstance().getMimeType("nope"));
		// The mixed-case type still finds xml, so extension lookup ignores the case of the type.
		List<String> xml = Arrays.asList(MimeType.getInstance().getExtensions("Application/XML"));
		assertEquals(List.of("xml"), xml);
		String[] html = MimeType.getInstance().getExtensions("text/html");
		Arrays.sort(html);
		assertEquals(List.of("htm", "html", "shtml"), Arrays.asList(html));
	}

	@Test
	public void digestIsZeroPaddedHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.digest(Crypto.MD5, "abc"));
		// This digest begins with two zero digits, so the check fails if a byte below 16 is
		// printed as a single hex digit.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Crypto.digest(Crypto.MD5, "363"));
	}

	@Test
	public void httpParamsAndUris() throws Exception {
		// The repeated key keeps its last value, a bare key maps to an empty string, and %20
		// decodes to a space.
		Map<String, String> p = HttpUtils.decodeParams("a=1&b&c=x%20y&a=2");
		assertEquals(Map.of("a", "2", "b", "", "c", "x y"), p);
		assertNull(HttpUtils.decodeParams(null));
		assertEquals("/a+b/c%26d/", HttpUtils.encodeUri("/a b/c&d/"));
	}

	@Test
	public void stringAndDateUtils() {
		assertEquals("a", StringUtils.trim("//a//", '/'));
		assertEquals(7, StringUtils.toInt("x", 7));
		assertTrue(StringUtils.isEmpty(" ") && !StringUtils.isBlank(null));
		// A pattern that doesn't compile, such as "[", counts as a match. A valid pattern must
		// cover the whole name, so "a" does not match "a.txt".
		assertTrue(StringUtils.matches("a.txt", "[") && !StringUtils.matches("a.txt", "a"));
		assertEquals("1000 bytes", StringUtils.abbreviateFileSize(1000));
		// 1536 / 1024 = 1.5, shown with two decimals. 1000 is below 1024, so it keeps the plain
		// byte form.
		assertEquals("1.50 KB", StringUtils.abbreviateFileSize(1536));
		assertEquals("2.00 MB", StringUtils.abbreviateFileSize(2 * 1024 * 1024));
		// This instant lies far from any year boundary, so the JVM's default time zone can't
		// change the year printed.
		assertEquals("2001", DateUtils.format(new Date(1000000000000L), "yyyy"));
	}
}
