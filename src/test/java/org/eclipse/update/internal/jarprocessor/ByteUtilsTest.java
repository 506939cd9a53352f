/*
 * Checks ByteUtils little-endian reads and writes of two- and four-byte values.
 */
package org.eclipse.update.internal.jarprocessor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void readsUnsignedLittleEndianAndRoundTrips() {
		// Low byte comes first: 00 80 reads as 0x8000 = 32768, d5 93 as 0x93d5 = 37845, and the
		// last four bytes give the signed int 0xf2345678.
		byte[] raw = { 0x00, (byte) 0x80, (byte) 0xd5, (byte) 0x93, 0x78, 0x56, 0x34, (byte) 0xf2 };
		assertEquals(32768, ByteUtils.intFrom2BytesLE(raw, 0));
		assertEquals(37845, ByteUtils.intFrom2BytesLE(raw, 2));
		assertEquals(0xf2345678, ByteUtils.intFrom4BytesLE(raw, 4));

		byte[] buf = new byte[6];
		ByteUtils.put2BytesLEfromInt(65535, buf, 0);
		ByteUtils.put4BytesLEfromInt(0x80000001, buf, 2);
		assertEquals(65535, ByteUtils.intFrom2BytesLE(buf, 0));
		assertEquals(0x80000001, ByteUtils.intFrom4BytesLE(buf, 2));
	}
}
