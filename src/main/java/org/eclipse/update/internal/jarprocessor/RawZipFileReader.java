package org.eclipse.update.internal.jarprocessor;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Class to provide Raw access to a Zip file.
 * This class does not handle compression or decompression of the data.
 * There is no way to uncompress or compress data with this class,
 * but data can be moved to a zip file from another raw zip file by
 * access to its compressed zip bytes.
 */

public class RawZipFileReader {

	/**
	 * Backed either by a RandomAccessFile or by an in-memory byte array.
	 */
	RawZipIO raFile = null;

	// bytes for the "End of Central Directory Record"
	// [EOD+0..3]        signed 4 bytes = 0x06054b50
	private EndCentralDirectoryRecord endCDR = null;

	private byte[] centralDirBytes = null;

	/**
	 * Tail of the file read while searching for the end record. It is kept until the central
	 * directory is read so it can be reused.
	 */
	private byte[] endCentralDirBuf = null;
	private long endCentralDirBufFileOfs = -1;

	private String myName;

	private interface RawZipIO {

		public void seek(long offset) throws IOException;

		public void readFully(byte[] buf) throws IOException;

		public int read(byte[] buf, int ofs, int len) throws IOException;

		public long length() throws IOException;

		public void close() throws IOException;
	}

	public class RawZipIOFromRAFile implements RawZipIO {
		RandomAccessFile raFile;

		public RawZipIOFromRAFile(RandomAccessFile raFile) {
			this.raFile = raFile;
		}

		public void seek(long offset) throws IOException {
			raFile.seek(offset);
		}

		public void readFully(byte[] buf) throws IOException {
			raFile.readFully(buf);
		}

		public int read(byte[] buf, int ofs, int len) throws IOException {
			return raFile.read(buf, ofs, len);
		}

		public long length() throws IOException {
			return raFile.length();
		}

		public void close() throws IOException {
			raFile.close();
		}

	}

	/**
	 * Reading at the end returns 0, not -1. readFully turns a short read into EOFException.
	 */
	public class RawZipIOFromBytes implements RawZipIO {
		private byte[] dataBuf;
		private long curOffset = 0;

		public RawZipIOFromBytes(byte[] dataBuf) {
			this.dataBuf = dataBuf;
		}

		public void seek(long offset) throws IOException {
			this.curOffset = offset;
		}

		public void readFully(byte[] buf) throws IOException {
			int len = read(buf, 0, buf.length);
			if (len < buf.length)
				throw new EOFException("eof");
		}

		public int read(byte[] buf, int ofs, int len) throws IOException {
			long curlen = dataBuf.length - curOffset;
			if (len > curlen)
				len = (int) curlen;

			System.arraycopy(dataBuf, (int) curOffset, buf, ofs, len);
			curOffset += len;
			return len;
		}

		public long length() throws IOException {
			return dataBuf.length;
		}

		public void close() {
		}

	}

	public void close() throws IOException {
		raFile.close();
	}

	/**
	 * Synchronized so the seek and the read stay together when several entries share this reader.
	 */
	public synchronized void readBytesFromOffset(long ofs, byte[] buf) throws IOException {
		raFile.seek(ofs);
		raFile.readFully(buf);
	}

	/**
	 * May return fewer bytes than len. Callers advance by the returned count.
	 */
	public synchronized int readBytesFromOffset(long ofs, byte[] buf, int bufOfs, int len) throws IOException {
		raFile.seek(ofs);
		return raFile.read(buf, bufOfs, len);
	}

	/**
	 * Create an abstract representation of a raw Zip file
	 *
	 *@param filename Name of the file to open
	 *@exception FileNotFoundException If the file cannot be opened
	 */
	public RawZipFileReader(String filename) throws FileNotFoundException {

		this.myName = filename;
		this.raFile = new RawZipIOFromRAFile(new RandomAccessFile(filename, "r"));
	}

	/**
	 * Create an abstract representation of a raw Zip file
	 *
	 *@param file the File object
	 *@exception FileNotFoundException If the file cannot be opened
	 */
	public RawZipFileReader(File file) throws FileNotFoundException {
		this.myName = file.getName();
		this.raFile = new RawZipIOFromRAFile(new RandomAccessFile(file, "r"));
	}

	public RawZipFileReader(byte[] zipBytes) {
		this.myName = "";
		this.raFile = new RawZipIOFromBytes(zipBytes);
	}

	public String getName() {
		return this.myName;
	}

	/**
	 * Walks the central directory header by header, stepping by each entry's length.
	 * ofsNextElement becomes -1 after totalEntryCount entries, or at once when there are none.
	 */
	public class RawEntryEnumeration implements Enumeration {

		// The offset in centralDirBytes of the
		// next element, or -1 when the end record counts no entries.
		int ofsNextElement = (endCDR.totalEntryCount == 0) ? -1 : 0;
		// The index of the nextElement
		int idxNextElement = 0;
		RawZipFileReader rzParent;

		private RawEntryEnumeration(RawZipFileReader rzParent) {
			this.rzParent = rzParent;
		}

		public synchronized Object nextElement() {
			if (!hasMoreElements())
				throw new NoSuchElementException("no more elements");

			try {
				RawZipEntry zr = new RawZipEntry(centralDirBytes, ofsNextElement, rzParent);

				ofsNextElement += zr.getEntryLength();

				idxNextElement++;

				if (idxNextElement >= rzParent.endCDR.totalEntryCount)
					ofsNextElement = -1;

				return zr;
			} catch (Exception e) {
				// A header without the central signature surfaces as NoSuchElementException.
				throw new NoSuchElementException(e.getMessage());
			}
		}
		
		public synchronized boolean hasMoreElements() {
			if ( ofsNextElement >= 0 )
				return true;
			return false;
		}

	}

	public Enumeration getRawEntries() throws IOException {
		readCentralDirectory();
		return new RawEntryEnumeration(this);
	}

	//
	// reads the central directory if not already read
	//
	private synchronized void readCentralDirectory() throws IOException {

		// The directory is read at most once; later calls reuse centralDirBytes.
		if (centralDirBytes != null)
			return; // already read

		getEndCentralDirectoryRecord();
		if (endCDR == null)
			throw new IOException("End of central directory record not found");
		// Only single-disk archives are supported.
		if (endCDR.diskNum != 0 || endCDR.startDiskNum != 0)
			throw new IOException("Zip files Spanning multiple files not supported");

		// The long cast keeps offset plus size from overflowing int. Negative values come from
		// 4-byte fields of 2^31 or more.
		if (endCDR.centralDirSize < 0 || endCDR.centralDirOffset < 0
				|| (long) endCDR.centralDirOffset + endCDR.centralDirSize > raFile.length())
			throw new IOException("Invalid central directory size or offset");

		centralDirBytes = new byte[endCDR.centralDirSize];

		// Already have endCDR & some of centralDir in
		// endCentralDirBufFileOfs memory
		if (endCDR.centralDirOffset >= endCentralDirBufFileOfs)
			System.arraycopy(endCentralDirBuf, (int) (endCDR.centralDirOffset - endCentralDirBufFileOfs),
				centralDirBytes, 0, endCDR.centralDirSize);

		else {
			raFile.seek(endCDR.centralDirOffset);
			raFile.readFully(centralDirBytes);
		}

		// release extra ref. to endCentralDirBuf
		endCentralDirBuf = null;
	}

	//Offset	Bytes	Description 
	//0	4	Local file header signature = 0x04034b50 (PK^C^D)
	//4	2	Version needed to extract (minimum)
	//6	2	General purpose bit flag
	//8	2	Compression method
	//10	2	File last modification time
	//12	2	File last modification date
	//14	4	CRC-32
	//18	4	Compressed size
	//22	4	Uncompressed size
	//26	2	File name length (n)
	//28	2	Extra field length (m)
	//30	n	File name
	//	m	Extra field
	//
	//Offset	Bytes	Description 
	//0	4	Central directory header signature = 0x02014b50
	//4	2	Version made by
	//6	2	Version needed to extract (minimum)
	//8	2	General purpose bit flag
	//10	2	Compression method
	//12	2	File last modification time
	//14	2	File last modification date
	//16	4	CRC-32
	//20	4	Compressed size
	//24	4	Uncompressed size
	//28	2	File name length (n)
	//30	2	Extra field length (m)
	//32	2	File comment length (k)
	//34	2	Disk number where file starts
	//36	2	Internal file attributes
	//38	4	External file attributes
	//42	4	Relative offset of local header
	//46	n	File name
	//	m	Extra field
	//	k	File comment
	//
	//Offset	Bytes	Description 
	//0	4	End of central directory signature = 0x06054b50
	//4	2	Number of this disk
	//6	2	Disk where central directory starts
	//8	2	Number of central directory records on this disk
	//10	2	Total number of central directory records
	//12	4	Size of central directory (bytes)
	//16	4	Offset of start of central directory, relative to start of archive
	//20	2	Comment length (n)
	//22	n	Comment

	public class EndCentralDirectoryRecord {
		public int diskNum;

		public int startDiskNum;

		public int totalEntryCount;

		public int entryCount;

		public int centralDirSize;

		public int centralDirOffset;

		public int commentLength;

		/**
		 * Fields are read at the offsets in the table above, relative to the signature at ofs.
		 */
		EndCentralDirectoryRecord(int ofs, byte[] buf) {
			diskNum = ByteUtils.intFrom2BytesLE(buf, 4 + ofs);
			startDiskNum = ByteUtils.intFrom2BytesLE(buf, 6 + ofs);
			entryCount = ByteUtils.intFrom2BytesLE(buf, 8 + ofs);
			totalEntryCount = ByteUtils.intFrom2BytesLE(buf, 10 + ofs);
			centralDirSize = ByteUtils.intFrom4BytesLE(buf, 12 + ofs);
			centralDirOffset = ByteUtils.intFrom4BytesLE(buf, 16 + ofs);
			commentLength = ByteUtils.intFrom2BytesLE(buf, 20 + ofs);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(200);
			sb.append("[EndCentralDir");
			sb.append(" diskNum=");
			sb.append(diskNum);
			sb.append(" startDisk=");
			sb.append(startDiskNum);
			sb.append(" entryCount=");
			sb.append(entryCount);
			sb.append(" centralDirSize=");
			sb.append(centralDirSize);
			sb.append(" centralDirOffset=");
			sb.append(centralDirOffset);
			sb.append(" commentLength=");
			sb.append(commentLength);
			sb.append("]");
			return sb.toString();
		}

	}

	/**
	 * The end record is 22 bytes plus a comment of up to 65535 bytes, so the last 65557 bytes
	 * always contain it. For example, a 1000-byte file is read whole from offset 0, and a
	 * 100000-byte file is read from offset 34443.
	 */
	private synchronized EndCentralDirectoryRecord getEndCentralDirectoryRecord() throws IOException {

		if (endCDR != null)
			return endCDR;

		// Find the central directory first. 
		// The last portion of the zip file has the central directory right at the end:
		// [0]          Zip entry 0
		// [1]          Zip entry 1
		// [2]          Zip entry 2
		// [3]          Central directory record for [0]
		// [4]          Central directory record for [1]
		// [5]          Central directory record for [2]
		// [6]          Zip file record (end of central directory)

		// The last part of the central directory record is a "zip file record",
		// which has a variable-length string in it, which is annoying
		// to skip over, so we need to search backwards from the end for the
		// "zip file record" signature.

		int maxFileRecSize = 22; // size of "zip file record" w/o comment string
		maxFileRecSize += 65535; // max size of comment string (based on 2-byte
		// int)

		int zipReadLen = maxFileRecSize;

		long totalLen = raFile.length();

		long startReadOfs;

		if (zipReadLen > totalLen) {
			zipReadLen = (int) totalLen;
			startReadOfs = 0;
		} else
			startReadOfs = totalLen - zipReadLen;

		// Load a chunk of the end of the file, hopefully starting with the end
		// of central directory header
		raFile.seek(startReadOfs);

		byte[] buf = new byte[zipReadLen];

		raFile.readFully(buf);

		// Remembered so readCentralDirectory can copy from this buffer instead of reading the file
		// again.
		endCentralDirBufFileOfs = startReadOfs;
		endCentralDirBuf = buf;

		// find signature
		//
		// "end of central dir signature"
		// [EOD+0..3]        signed 4 bytes = 0x06054b50

		// Search backwards from the last position where a record
		// without comment could start.
		for (int i = zipReadLen - 22; i >= 0; --i) {
			// The scan starts at length-22, the last spot where a full record fits, so the
			// signature closest to the end wins. Files shorter than 22 bytes skip the loop.
			if (buf[i + 0] != (byte) 'P' || buf[i + 1] != (byte) 'K' || buf[i + 2] != (byte) 0x05
					|| buf[i + 3] != (byte) 0x06)
				continue; // not signature for end of central directory record

			endCDR = new EndCentralDirectoryRecord(i, buf);

			return endCDR;
		}
		// When no signature is found, endCDR stays null, so the next call scans again.
		return null;
	}

}
