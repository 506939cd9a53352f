/*
 * Round-trip tests for RawZipFileMaker. Entries read by RawZipFileReader and copied raw must read
 * back the same as the source. New entries added through putNextEntry must keep their times and be
 * deflated. Writing before any entry is open must throw IOException. Each archive is read back
 * once through ZipInputStream and once through ZipFile, so the local headers and the central
 * directory the maker writes must agree.
 */
package org.eclipse.update.internal.jarprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawZipFileMakerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] TEXT = "some text, some text, some text".getBytes();

	/**
	 * The time is part of the description, so a timestamp lost in copying shows up as a mismatch.
	 */
	private static String describe(ZipEntry e, InputStream in) throws IOException {
		return e.getName() + " " + e.getTime() + " " + new String(in.readAllBytes());
	}

	/** Lists each entry as name, time and content, read once through the local headers and once
	 * through the central directory; both lists must agree. */
	private List<String> readBack(byte[] zip) throws IOException {
		List<String> viaLocal = new ArrayList<>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = zis.getNextEntry()) != null;)
			viaLocal.add(describe(e, zis));

		List<String> viaCentral = new ArrayList<>();
		// ZipFile reads only from disk, so the bytes go to a temporary file first.
		File file = tmp.newFile();
		Files.write(file.toPath(), zip);
		try (ZipFile zf = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				viaCentral.add(describe(e, zf.getInputStream(e)));
			}
		}
		assertEquals(viaCentral, viaLocal);
		return viaLocal;
	}

	@Test
	public void copiesEntriesRaw() throws Exception {
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(source);
		zos.putNextEntry(new ZipEntry("a.txt"));
		zos.write(TEXT);
		// The stored entry has its size and CRC set beforehand, since ZipOutputStream needs them
		// for STORED data.
		zos.putNextEntry(RawZipFileReaderTest.storedEntry("b.bin", TEXT));
		zos.write(TEXT);
		// The empty file and the directory entry carry no data, so raw copying must handle
		// zero-length entries. The loop below expects a stream even for these.
		zos.putNextEntry(new ZipEntry("empty.txt"));
		zos.putNextEntry(new ZipEntry("dir/"));
		zos.close();

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		RawZipFileMaker maker = new RawZipFileMaker(copy);
		Enumeration entries = new RawZipFileReader(source.toByteArray()).getRawEntries();
		while (entries.hasMoreElements()) {
			RawZipEntry entry = (RawZipEntry) entries.nextElement();
			maker.putNextEntryRaw(entry);
			entry.getRawInputStream().transferTo(maker.getOutputStream());
		}
		maker.close();

		// The source archive read back through the JDK is the expected result: four entries.
		List<String> expected = readBack(source.toByteArray());
		assertEquals(4, expected.size());
		assertEquals(expected, readBack(copy.toByteArray()));
	}

	@Test
	public void compressesNewEntries() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RawZipFileMaker maker = new RawZipFileMaker(out);
		// A fixed instant, so the time read back can be compared exactly.
		long time = 1646389230000L;
		ZipEntry text = new ZipEntry("new.txt");
		text.setTime(time);
		maker.putNextEntry(text);
		// Data is written through the maker itself here, not through getOutputStream.
		maker.write(TEXT, 0, TEXT.length);
		ZipEntry dir = new ZipEntry("dir/");
		dir.setTime(time);
		maker.putNextEntry(dir);
		// The stored empty entry has size 0 and the CRC of no bytes.
		ZipEntry storedEmpty = RawZipFileReaderTest.storedEntry("empty.bin", new byte[0]);
		storedEmpty.setTime(time);
		maker.putNextEntry(storedEmpty);
		maker.close();

		// Entries with no data are described with an empty content after the time.
		assertEquals(List.of("new.txt " + time + " " + new String(TEXT), "dir/ " + time + " ", "empty.bin " + time + " "), readBack(out.toByteArray()));
		// The first entry is read back raw to show that the maker deflates entries that were not
		// stored.
		RawZipEntry written = (RawZipEntry) new RawZipFileReader(out.toByteArray()).getRawEntries().nextElement();
		assertEquals(ZipEntry.DEFLATED, written.getCompressionMethod());
	}

	@Test
	public void writeWithNoEntryOpenFails() throws Exception {
		RawZipFileMaker maker = new RawZipFileMaker(new ByteArrayOutputStream());
		try {
			// No putNextEntry has been called yet.
			maker.write(TEXT, 0, 1);
			fail("IOException expected");
		} catch (IOException expected) {
		}
	}
}
