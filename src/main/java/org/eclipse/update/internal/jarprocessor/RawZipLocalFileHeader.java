package org.eclipse.update.internal.jarprocessor;

/**
 * View of one local file header held in a byte array: the 30 fixed bytes, then the name and the
 * extra field.
 */
public class RawZipLocalFileHeader {

	// local file header signature
	//  signed 4 bytes = 0x04034b50
	//  [LFH+0..3]
	static final byte[] headerSig = new byte[] {
	   (byte)'P', (byte)'K', (byte)0x03, (byte)0x04 };

	/**
	 * The array is kept as given, and getBytes returns it.
	 */
	private byte[] headerBuf;

	/**
	 * Only the four signature bytes are checked.
	 */
	public RawZipLocalFileHeader(byte[] headerBuf) throws Exception {
		this.headerBuf = headerBuf;

		for (int i = 0; i < headerSig.length; ++i) {
			if (headerBuf[i] != headerSig[i]) {
				throw new Exception("localHeaderSig not found");
			}
		}
	}

	public byte[] getBytes() {
		return headerBuf;
	}

	public int getEntryLength() {
		// Offsets 26 and 28 hold the name and extra field lengths. A 5-byte name with no extra
		// field gives 30 + 5 = 35.
		return 30 + ByteUtils.intFrom2BytesLE(headerBuf, 26) + ByteUtils.intFrom2BytesLE(headerBuf, 28);
	}
}
