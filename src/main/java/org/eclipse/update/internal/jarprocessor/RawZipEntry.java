/*
 * Reads the fields of one zip central directory header in place, decoding little-endian values at
 * fixed offsets from centralHeaderOfs through ByteUtils. The constructor checks the header
 * signature, and each accessor then re-reads the bytes on every call. makeLocalHeader builds a
 * local header from the central fields, while getLocalHeader and getRawInputStream go through the
 * owning RawZipFileReader to read the real local header and the stored compressed bytes at the
 * offset the central header records.
 */
package org.eclipse.update.internal.jarprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RawZipEntry {

	private RawZipFileReader rawZip;

	// bytes of Central Directory Header for this entry
	private byte[] centralHeaderBuf;
	/**
	 * Start of this entry's header in the buffer; every accessor adds a fixed field offset to it.
	 */
	private int centralHeaderOfs;

	/**
	 * Cache filled by getName.
	 */
	private String myName = null;

	public byte[] getBytes() {
		// The copy covers the 46 fixed bytes plus name, extra and comment, so a 10-byte name with
		// nothing else gives 56 bytes.
		int entryLen = getEntryLength();
		byte[] buf = new byte[entryLen];
		System.arraycopy(centralHeaderBuf, centralHeaderOfs, buf, 0, entryLen);
		return buf;
	}

	public RawZipLocalFileHeader makeLocalHeader() throws Exception {
		int nameAndExtraLen = getNameBytesLength() + getExtraFieldLength();
		// Central bytes 6..31 (version needed through extra length) line up with local bytes
		// 4..29, so 26 bytes are copied as one run, and the name and extra field follow at 30.
		byte[] buf = new byte[30 + nameAndExtraLen];
		System.arraycopy(centralHeaderBuf, centralHeaderOfs + 6, buf, 4, 26);
		System.arraycopy(centralHeaderBuf, centralHeaderOfs + 46, buf, 30, nameAndExtraLen);
		System.arraycopy(RawZipLocalFileHeader.headerSig, 0, buf, 0, 4);
		// Clears flag bit 3 (value 8), which in the zip format marks a trailing data descriptor;
		// the CRC and sizes are already in the copied fields.
		ByteUtils.put2BytesLEfromInt(getFlags() & 0xfff7, buf, 6);
		return new RawZipLocalFileHeader(buf);
	}

	public RawZipLocalFileHeader getLocalHeader() throws IOException, Exception {
		long offset = getRelativeOffsetLocalHeader();
		// The length is computed from the central name and extra lengths, then read from the file
		// at the recorded local offset.
		int len = 30 + getNameBytesLength() + getExtraFieldLength();
		byte[] buf = new byte[len];
		rawZip.readBytesFromOffset(offset, buf);
		return new RawZipLocalFileHeader(buf);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[RawZipEntry ");
		sb.append(getName());
		sb.append(" compress=");
		sb.append(getCompressionMethod());
		sb.append(" compressedSize=");
		sb.append(getCompressedSize());
		sb.append(" size=");
		sb.append(getUncompressedSize());
		sb.append(" entryLength=");
		sb.append(getEntryLength());
		sb.append(" flags=0x");
		sb.append(Integer.toHexString(getFlags()));
		sb.append(" localRelOfs=");
		sb.append(getRelativeOffsetLocalHeader());
		sb.append(" centHdrOfs=");
		sb.append(centralHeaderOfs);
		sb.append("]");
		
		return sb.toString();
	}


	// central directory header signature
	//  signed 4 bytes = 0x02014b50	
	//  [CFH+0..3]
	private static final byte[] headerSig = new byte[] {
	   (byte)'P', (byte)'K', (byte)0x01, (byte)0x02 };

	/**
	 * Keeps a reference to the caller's buffer and reads from it on every access.
	 */
	RawZipEntry(byte[] zipBytes, int centralHdrOfs,
			RawZipFileReader rawZip) throws Exception {
			
		this.centralHeaderBuf = zipBytes;
		this.centralHeaderOfs = centralHdrOfs;
		this.rawZip = rawZip;
		
		// heavy-duty sanity check
		for (int i = 0; i < headerSig.length; ++i) {
			// A mismatch in any of the four signature bytes means the offset is not at a central
			// header.
			if (zipBytes[i + centralHdrOfs] != headerSig[i]) {
				throw new Exception("centralHeaderSig not found");
			}
		}
		
	}

	//
	// accessors
	//

	 
	public int getVersionMade() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 4 + centralHeaderOfs); 
	}

	public int getVersionNeeded() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 6 + centralHeaderOfs); 
	}

	public int getFlags() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 8 + centralHeaderOfs); 
	}

	public int getCompressionMethod() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 10 + centralHeaderOfs); 
	}

	/**
	 * The date sits at 14 and the time at 12, matching the central header layout.
	 */
	public int getLastModeDate() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 14 + centralHeaderOfs); 
	}

	public int getLastModTime() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 12 + centralHeaderOfs); 
	}

	public int getCRC32() { 
		 return ByteUtils.intFrom4BytesLE(centralHeaderBuf, 16 + centralHeaderOfs); 
	}

	public int getCompressedSize() { 
		 return ByteUtils.intFrom4BytesLE(centralHeaderBuf, 20 + centralHeaderOfs); 
	}

	public int getUncompressedSize() { 
		 return ByteUtils.intFrom4BytesLE(centralHeaderBuf, 24 + centralHeaderOfs); 
	}

	public int getNameBytesLength() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 28 + centralHeaderOfs); 
	}

	public int getExtraFieldLength() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 30 + centralHeaderOfs); 
	}

	public int getCommentBytesLength() { 
		 return ByteUtils.intFrom2BytesLE(centralHeaderBuf, 32 + centralHeaderOfs); 
	}

	public int getEntryLength() { 
		// The 46 fixed bytes plus the three variable parts, which is how far the enumeration steps
		// to reach the next header.
		return 46 + getNameBytesLength() + getExtraFieldLength() + getCommentBytesLength();
	}

	public int getRelativeOffsetLocalHeader() {
		return ByteUtils.intFrom4BytesLE(centralHeaderBuf, 42 + centralHeaderOfs);
	}

	public synchronized String getName() {
		if (myName != null)
			return myName;

		int nameLen = getNameBytesLength();

		// An empty name returns null and is not cached, so the check repeats on later calls.
		if (nameLen == 0)
			return null;
			
		byte[] nameBuf = new byte[nameLen];
		
		System.arraycopy(centralHeaderBuf, 46 + centralHeaderOfs, nameBuf, 0, nameLen);
		
		// Decoded with the platform default charset.
		myName = new String(nameBuf);
		
		return myName;
	}

	public String getComment() {
		int commentLen = getCommentBytesLength();

		if (commentLen == 0)
			return null;
			
		byte[] commentBuf = new byte[commentLen];
		// The comment follows the name and the extra field.
		System.arraycopy(centralHeaderBuf, 46 + centralHeaderOfs + getNameBytesLength() + getExtraFieldLength(),
			 commentBuf, 0, commentLen);
			 
		return new String(commentBuf);
	}

		   
	/**
	 * Returns null when the compressed size is 0. The data starts after the local header as read
	 * from the file, and the stream yields the stored compressed bytes, not inflated ones.
	 */
	public InputStream getRawInputStream() throws IOException, Exception {
		if (this.getCompressedSize() == 0)
			return null;
		
		// Uses the local header's own length as read from the file, so the data offset reflects
		// the local name and extra field sizes.
		long ofs = getLocalHeader().getEntryLength()
				+ this.getRelativeOffsetLocalHeader();
				
		return new RawInputStream(this, ofs, getCompressedSize());
	}
	

	/**
	 * A read-only window of streamLen bytes starting at startFileOfs, with fileOfs as the read
	 * position.
	 */
	class RawInputStream extends InputStream {
		private RawZipEntry parentRZE;
		private long fileOfs;
		private long startFileOfs;
		private int streamLen;

		public RawInputStream(RawZipEntry parentRZE, long startFileOfs, int streamLen) {
			this.parentRZE = parentRZE;
			this.streamLen = streamLen;
			this.startFileOfs = startFileOfs;  
			
			this.fileOfs = this.startFileOfs;
		}

		public int read() throws IOException {
			byte[] buf = new byte[1];
			int rc = read(buf, 0, 1);
			if (rc < 0)
				return rc;
			return buf[0] & 0xff;
		}

		public int read(byte[] buf) throws IOException {
			return read(buf, 0, buf.length);
		}

		public synchronized int read(byte[] buf, int ofs, int len) throws IOException {
			long endFileOfs = startFileOfs + streamLen;
			// Clamps the request to the window: with start 100, length 50 and fileOfs 140, a
			// request for 20 bytes becomes 10.
			if (fileOfs + len > endFileOfs)
				len = (int) (endFileOfs - fileOfs);
			
			// Once fileOfs reaches the end of the window the stream reports end of data.
			if (len <= 0)
				return -1;
		
			// Each call seeks and then reads through the reader's synchronized method, so streams
			// sharing one reader do not disturb each other's position.
			int readLen = parentRZE.rawZip.readBytesFromOffset(fileOfs, buf, ofs, len);
			if (readLen > 0)
				fileOfs += readLen;
			
			return readLen;
		}

	}

	public long getTime() {
		int ft = getLastModTime();
        int fd = getLastModeDate();
		if( ft != -1 ) {
		    GregorianCalendar cal = new GregorianCalendar();
		    cal.set( Calendar.MILLISECOND, 0 );
  			// Decodes the packed date fields: year in bits 9-15 counted from 1980, month 1-12 in
  			// bits 5-8, day in bits 0-4.
  			int year = ((fd >> 9) & 0x7f) + 1980;
              int month = ((fd >> 5) & 0xf)-1; // month is from 0-11
             int day = fd & 0x1f;
             // Time bits 11-15 hold the hour, 5-10 the minute, and 0-4 the seconds halved; for
             // example 0x6A2F gives 13, 17 and 15*2 = 30 seconds.
             int hh = (ft >> 11 ) & 0x1f;
			int mm = (ft >> 5) & 0x3f;
			int ss = (ft & 0x1f) << 1;
			// Interpreted in the default time zone; the earlier millisecond reset makes the result
			// a whole number of seconds.
			cal.set( year, month, day, hh, mm, ss );
            return cal.getTime().getTime();
        } else
            return -1;
	}
}
