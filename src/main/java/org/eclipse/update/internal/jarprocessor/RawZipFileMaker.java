package org.eclipse.update.internal.jarprocessor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip by copying entries' stored bytes. Central headers are buffered and only written by
 * close().
 */
public class RawZipFileMaker {

	private OutputStream outStream;
	/**
	 * Counts the bytes written so far. It gives each local header's offset and the central
	 * directory's start.
	 */
	private int currentFileOfs = 0;
	private boolean entryOpen = false;
	private boolean currentEntryIsRaw = true;
	private RawZipEntry currentRZE; // only valid if currentEntryIsRaw && entryOpen
	private ZipEntry currentZE; // only valid if ! currentEntryIsRaw && entryOpen

	// these are needed to put one entry (essentially a zip file) inside another
	private ZipOutputStream cookedEntryZip;
	private ByteArrayOutputStream cookedEntryBAOS;

	private Vector centralDirEntries = new Vector();


	public RawZipFileMaker(OutputStream outStream) {
		if (!(outStream instanceof BufferedOutputStream))
			outStream = new BufferedOutputStream(outStream);
		this.outStream = outStream;
	}

	public class OutStream extends OutputStream {

		public void write(int b) throws IOException {
			byte[] buf = new byte[1];
			buf[0] = (byte) (b & 0xff);
			write(buf, 0, 1);
		}

		public void write(byte[] buf) throws IOException {
			write(buf, 0, buf.length);
		}

		public void write(byte[] buf, int ofs, int len) throws IOException {
			RawZipFileMaker.this.write(buf, ofs, len);
		}
	}

	private OutStream topOutputStream = null;

	public synchronized OutputStream getOutputStream() {
		if (topOutputStream == null)
			topOutputStream = new OutStream();

		return topOutputStream;
		
	}

	/**
	 * Any open entry is closed first so its central header is queued before the directory is
	 * written.
	 */
	public synchronized void close() throws IOException, Exception {
		closeEntry();
		
		int startCentDirOfs = currentFileOfs;
		
		int nEntries = centralDirEntries.size();
		
		for (int i = 0; i < nEntries; ++i) {
			byte[] buf = (byte[]) centralDirEntries.get(i);
			outStream.write(buf);
			currentFileOfs += buf.length;
		}
		
		// The central directory size is the bytes written since startCentDirOfs, which is the sum
		// of the queued headers.
		byte[] buf = makeEndCentralDirectoryRecord(nEntries, currentFileOfs - startCentDirOfs, startCentDirOfs);
		outStream.write(buf);
		
		outStream.flush();
		outStream.close();
		outStream = null;
	}

	// "end of central dir signature"
	// [EOD+0..3]        signed 4 bytes = 0x06054b50
	private static final byte[] endCentralDirSig = new byte[4];
	{
		endCentralDirSig[0] = (byte) 'P';
		endCentralDirSig[1] = (byte) 'K';
		endCentralDirSig[2] = (byte) 0x05;
		endCentralDirSig[3] = (byte) 0x06;
	}

	/**
	 * Disk numbers and comment length stay 0. The entry count is stored in 2 bytes, so counts
	 * above 65535 wrap.
	 */
	private byte[] makeEndCentralDirectoryRecord(int nEntries, int centDirSize, int centDirOfs) {
	
		byte[] buf = new byte[22];
		
		// [EOD+4..5]        signed 2 bytes = disk number
		
		// [EOD+6..7]        signed 2 bytes = disk start number
		
		// [EOD+8..9]        signed 2 bytes = number of entries in this disk
		ByteUtils.put2BytesLEfromInt(nEntries, buf, 8);
		
		// [EOD+10..11]        signed 2 bytes = total number of entries
		ByteUtils.put2BytesLEfromInt(nEntries, buf, 10);
		
		// [EOD+12..15]        signed 4 bytes = central dir size
		ByteUtils.put4BytesLEfromInt(centDirSize, buf, 12);
		
		// [EOD+16..19]        signed 4 bytes = offset to central dir
		ByteUtils.put4BytesLEfromInt(centDirOfs, buf, 16);
		
		// [EOD+20..21]        signed 2 bytes = length of zip file comment
		
		System.arraycopy(endCentralDirSig, 0, buf, 0, 4);
		
		return buf;
	}

	public synchronized void closeEntry() throws IOException, Exception {
		if (!entryOpen)
			return;
		
		if (currentEntryIsRaw) {
			entryOpen = false;
			currentRZE = null;
			return;
		} else {
			closeCookedEntry();
			return;
		}
	}

	/**
	 * ZipOutputStream compresses into a one-entry zip in memory. That entry is then read back raw
	 * and copied like any raw entry.
	 */
	private void closeCookedEntry() throws IOException, Exception {
		cookedEntryZip.closeEntry();
		cookedEntryZip.flush();
		// Closing writes the in-memory central directory, which RawZipFileReader needs to find the
		// entry.
		cookedEntryZip.close();
		cookedEntryBAOS.flush();
		entryOpen = false;
		currentZE = null;
		
		byte[] rawBuf = cookedEntryBAOS.toByteArray();
		RawZipFileReader rzfr = new RawZipFileReader(rawBuf);
		Enumeration rawEntries = rzfr.getRawEntries();
		RawZipEntry rawZE = (RawZipEntry) rawEntries.nextElement();
		putNextEntryRaw(rawZE);
		InputStream in = rawZE.getRawInputStream();
		byte[] xferBuf = new byte[60000];
		int len;
		// an entry with no stored bytes has no raw stream
		while (in != null && -1 != (len = in.read(xferBuf)))
			write(xferBuf, 0, len);
		closeEntry();
	}

	public synchronized void putNextEntryRaw(RawZipEntry e) throws IOException, Exception {
		if (entryOpen)
			closeEntry();
		
		currentRZE = e;
		currentEntryIsRaw = true;
		entryOpen = true;
		
		// write the local Header
		RawZipLocalFileHeader lh = e.makeLocalHeader();
		byte[] localHeaderBuf = lh.getBytes();
		byte[] centralHeaderBuf = e.getBytes();
		
		// set the relative offset of the local header in the central directory entry
		ByteUtils.put4BytesLEfromInt(currentFileOfs, centralHeaderBuf, 42);
		
		centralDirEntries.add(centralHeaderBuf);
		
		outStream.write(localHeaderBuf);
		currentFileOfs += localHeaderBuf.length;
	}

	/**
	 * Data for this entry stays in memory until closeEntry().
	 */
	public synchronized void putNextEntry(ZipEntry e) throws IOException, Exception {
		if (entryOpen)
			closeEntry();
		entryOpen = true;
		currentEntryIsRaw = false;
		cookedEntryBAOS = new ByteArrayOutputStream();
		cookedEntryZip = new ZipOutputStream(cookedEntryBAOS);
		cookedEntryZip.putNextEntry(e);
	}

	/**
	 * Raw entries go straight to the output and advance the offset. Cooked ones go through the
	 * compressor.
	 */
	public synchronized void write(byte[] buf, int ofs, int len) throws IOException {
		if (!entryOpen)
			throw new IOException("entry not open");
		
		if (currentEntryIsRaw) {
			outStream.write(buf, ofs, len);
			currentFileOfs += len;
			return;
		} else {
			cookedEntryZip.write(buf, ofs, len);
			return;
		}
	}

}
