/*
 * Tests RawZipFileReader against archives built with ZipOutputStream. It covers the fields and raw
 * data of a deflated and a stored entry read from both a byte array and a file, an archive with no
 * entries, and rejection of a missing end record, a bad directory offset and a spanned archive. It
 * also covers an archive whose end record sits behind a maximal comment. storedEntry and sampleZip
 * are also used by the maker test.
 */
package org.eclipse.update.internal.jarprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawZipFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] TEXT = "hello hello hello hello raw zip".getBytes();

	/**
	 * STORED entries need size and CRC before putNextEntry, or ZipOutputStream rejects them.
	 */
	static ZipEntry storedEntry(String name, byte[] data) {
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		return e;
	}

	/** A zip with a deflated entry, modified at time, with a comment, and a stored one. */
	static byte[] sampleZip(long time, String archiveComment) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		ZipEntry a = new ZipEntry("a.txt");
		a.setTime(time);
		a.setComment("first");
		zos.putNextEntry(a);
		zos.write(TEXT);
		zos.putNextEntry(storedEntry("b.bin", TEXT));
		zos.write(TEXT);
		if (archiveComment != null)
			zos.setComment(archiveComment);
		zos.close();
		return baos.toByteArray();
	}

	/**
	 * nowrap mode inflates bare deflate data with no zlib header, which is what a raw entry stream
	 * holds. The assert requires exactly size bytes out.
	 */
	static byte[] inflate(byte[] raw, int size) throws Exception {
		Inflater inflater = new Inflater(true);
		inflater.setInput(raw);
		byte[] out = new byte[size];
		assertEquals(size, inflater.inflate(out));
		return out;
	}

	@Test
	public void readsRawEntriesFromBytesAndFile() throws Exception {
		// The seconds are even because DOS time stores seconds halved.
		long time = new GregorianCalendar(2021, Calendar.JUNE, 15, 18, 30, 42).getTimeInMillis();
		byte[] zip = sampleZip(time, null);
		File file = tmp.newFile("sample.zip");
		Files.write(file.toPath(), zip);
		CRC32 crc = new CRC32();
		crc.update(TEXT);

		for (RawZipFileReader reader : new RawZipFileReader[] { new RawZipFileReader(zip), new RawZipFileReader(file) }) {
			Enumeration entries = reader.getRawEntries();
			RawZipEntry a = (RawZipEntry) entries.nextElement();
			assertEquals("a.txt", a.getName());
			assertEquals("first", a.getComment());
			assertEquals(ZipEntry.DEFLATED, a.getCompressionMethod());
			assertEquals(TEXT.length, a.getUncompressedSize());
			// The CRC is cast to int to compare with the 32-bit value the entry returns.
			assertEquals((int) crc.getValue(), a.getCRC32());
			// The DOS time field packs hour << 11, minute << 5 and seconds / 2, so 18:30:42 stores
			// 21 in the low bits.
			assertEquals((18 << 11) | (30 << 5) | 21, a.getLastModTime());
			assertEquals(time, a.getTime());
			// 30 fixed header bytes plus the 5-byte name "a.txt", with no extra field.
			assertEquals(30 + 5, a.getLocalHeader().getEntryLength());
			byte[] raw = a.getRawInputStream().readAllBytes();
			// The raw stream yields the compressed bytes, whose count must match the compressed
			// size, and inflating them must restore TEXT.
			assertEquals(a.getCompressedSize(), raw.length);
			assertArrayEquals(TEXT, inflate(raw, TEXT.length));

			RawZipEntry b = (RawZipEntry) entries.nextElement();
			assertEquals("b.bin", b.getName());
			assertNull(b.getComment());
			assertEquals(ZipEntry.STORED, b.getCompressionMethod());
			// For a stored entry, the compressed size equals the plain length and the raw bytes
			// are the text itself.
			assertEquals(TEXT.length, b.getCompressedSize());
			assertArrayEquals(TEXT, b.getRawInputStream().readAllBytes());
			assertFalse(entries.hasMoreElements());
			reader.close();
		}
	}

	@Test
	public void archiveWithNoEntriesHasNoElements() throws Exception {
		// 22 bytes form the smallest end record: the signature, then zero counts, sizes, offset
		// and comment length.
		byte[] empty = new byte[22];
		System.arraycopy(new byte[] { 'P', 'K', 5, 6 }, 0, empty, 0, 4);
		assertFalse(new RawZipFileReader(empty).getRawEntries().hasMoreElements());
	}

	private static void assertUnreadable(byte[] zip) {
		try {
			new RawZipFileReader(zip).getRawEntries();
			fail("IOException expected");
		} catch (IOException expected) {
		}
	}

	@Test
	public void rejectsMissingEndRecordBadDirectoryAndSpannedArchives() throws Exception {
		byte[] zip = sampleZip(0, null);
		// With no archive comment, the end record is the last 22 bytes.
		int end = zip.length - 22;
		assertUnreadable(Arrays.copyOf(zip, end));

		byte[] badOffset = zip.clone();
		// Bytes 16 to 19 of the end record hold the central directory offset; pointing it at the
		// archive's end leaves no directory there.
		ByteUtils.put4BytesLEfromInt(zip.length, badOffset, end + 16);
		assertUnreadable(badOffset);

		byte[] spanned = zip.clone();
		// Bytes 4 and 5 hold the disk number; 1 marks a spanned archive.
		ByteUtils.put2BytesLEfromInt(1, spanned, end + 4);
		assertUnreadable(spanned);
	}

	@Test
	public void readsDirectoryBeforeTheTailBehindALongComment() throws Exception {
		// 65535 is the largest comment the 2-byte length allows, so the end record lies as far
		// before the file's end as it ever can.
		char[] comment = new char[65535];
		Arrays.fill(comment, 'c');
		byte[] zip = sampleZip(0, new String(comment));
		File file = tmp.newFile("long.zip");
		Files.write(file.toPath(), zip);
		// Reading from a file forces a search back past the whole comment to find the end record
		// and then the directory.
		Enumeration entries = new RawZipFileReader(file).getRawEntries();
		assertEquals("a.txt", ((RawZipEntry) entries.nextElement()).getName());
		assertEquals("b.bin", ((RawZipEntry) entries.nextElement()).getName());
		assertFalse(entries.hasMoreElements());
	}
}
