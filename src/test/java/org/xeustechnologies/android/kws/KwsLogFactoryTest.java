/*
 * Checks that the level given to KwsLogFactory.initialize decides which lines enter the in-memory
 * buffer and the kws.log file. It also checks that the file is rotated once it grows past the size
 * given. The logger is taken before any initialize call, so it follows whatever settings come
 * later.
 */
package org.xeustechnologies.android.kws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.calnevel.esl4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KwsLogFactoryTest {
	private final KwsLogFactory factory = new KwsLogFactory();
	private final Logger logger = factory.getLogger(KwsLogFactoryTest.class);

	@Test
	public void levelDecidesWhatTheBufferKeeps() {
		KwsLogFactory.initialize(KwsLogFactory.LogLevel.INFO, false, 200);
		logger.info("info line");
		logger.error("error line");
		logger.verbose("verbose line");
		String buffer = factory.getBuffer().toString();
		assertTrue(buffer.contains("] info line") && buffer.contains("] error line"));
		assertFalse(buffer.contains("verbose line"));

		// Re-initializing empties the buffer. At code 2, verbose lines are kept but debug lines
		// are not, the reverse of what INFO kept above.
		KwsLogFactory.initialize(KwsLogFactory.LogLevel.fromCode(2), false, 200);
		assertEquals("", factory.getBuffer().toString());
		logger.verbose("verbose line");
		logger.debug("debug line");
		assertTrue(factory.getBuffer().toString().contains("verbose line"));
		assertFalse(factory.getBuffer().toString().contains("debug line"));
	}

	@Test
	public void fileLogIsWrittenAndRotatedPastTheBufferSize() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "kws/logs");
		KwsLogFactory.initialize(KwsLogFactory.LogLevel.DEBUG, true, 1);
		logger.info("first");
		logger.debug("debug goes to the file");
		String log = new String(Files.readAllBytes(new File(dir, "kws.log").toPath()));
		// A newline goes before each new entry rather than after it, so the file ends without one.
		assertTrue(log.contains("] first\n[") && log.endsWith("] debug goes to the file"));

		logger.info(new String(new char[1024]).replace('\0', 'x'));
		logger.info("after rotation");
		// After rotation the file holds only the new entry, led by its newline, and the older
		// content sits in the second file of the directory.
		assertTrue(new String(Files.readAllBytes(new File(dir, "kws.log").toPath())).matches("\n\\[[^\\]]+\\] after rotation"));
		assertEquals(2, dir.list().length);
	}
}
