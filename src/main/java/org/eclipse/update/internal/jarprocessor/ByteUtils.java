package org.eclipse.update.internal.jarprocessor;

public class ByteUtils {

	/**
	 *  get an int from 2 bytes (little-endian)
	 */
	public static int intFrom2BytesLE(byte[] raw, int ofs) {
		// Both bytes are masked, so the value is unsigned: {0x00, 0x80} gives 32768.
		return ( ((raw[ofs + 1] & 0xff) << 8) +
			(raw[ofs + 0] & 0xff));
	}

	/**
	 *  get an int from 4 bytes (little-endian)
	 */
	public static int intFrom4BytesLE(byte[] raw, int ofs) {
		int n = 0;
		// Bytes are taken from the highest one down, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
		for (int i = 3; i >= 0; --i) {
			n <<= 8;
			n |= (raw[ofs + i] & 0xff);
		}
		return n;
	}

	/**
	 *  stick a 4-byte value (in little-endian format) into a byte array
	 */
	public static void put4BytesLEfromInt(int n, byte[] raw, int ofs) {
		for (int i = 0; i < 4; ++i) {
			raw[i + ofs] = (byte) (n & 0xff);
			n >>= 8;
		}
	}

	/**
	 *  stick a 2-byte value (in little-endian format) into a byte array
	 */
	public static void put2BytesLEfromInt(int n, byte[] raw, int ofs) {
		raw[ofs + 0] = (byte) (n & 0xff);
		raw[ofs + 1] = (byte) ((n >> 8) & 0xff);
	}
}
