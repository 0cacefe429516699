/*
 * Pins down how ByteBufferManager reads 2- and 4-byte fields from a byte array at an offset,
 * writes a long into 4 bytes, and tests and sets bit masks. All the reads use one shared six-byte
 * array.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteBufferManagerTest {

    private static final byte[] FIELDS = { 0x12, 0x34, (byte) 0xFE, (byte) 0xDC, 0x01, (byte) 0x80 };

    @Test
    public void twoAndFourByteFields() {
        // Two-byte reads take the byte at the offset as the high byte, so 0x12, 0x34 gives 0x1234.
        // At offset 2 both readers give 0xFEDC, that is 65244, not a negative number.
        assertEquals(0x1234, ByteBufferManager.get2BytesSigned(FIELDS, 0));
        assertEquals(0xFEDC, ByteBufferManager.get2BytesSigned(FIELDS, 2));
        assertEquals(0xFEDC, ByteBufferManager.get2BytesUnsigned(FIELDS, 2));
        // little-endian, every byte kept unsigned
        assertEquals(0x01DCFE34L, ByteBufferManager.get4BytesUnsigned(FIELDS, 1));
        // At offset 2 the bytes FE DC 01 80 read low to high give 0x8001DCFE, and the set top bit
        // stays positive in the long.
        assertEquals(0x8001DCFEL, ByteBufferManager.get4BytesUnsigned(FIELDS, 2));

        byte[] written = new byte[6];
        // Only the low 32 bits are written, high byte first, from the offset: the 1 above bit 31
        // is dropped and bytes 0 and 5 stay zero.
        ByteBufferManager.setByteValueLong(0x1_0A0B0C0DL, written, 1);
        assertArrayEquals(new byte[] { 0, 0x0A, 0x0B, 0x0C, 0x0D, 0 }, written);
    }

    /**
     * The test passes as soon as any statement throws that exception; statements after the first
     * one that throws do not run.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void fieldsPastTheEnd() {
        assertEquals(0, ByteBufferManager.get2BytesSigned(FIELDS, 5));
        assertEquals(0, ByteBufferManager.get2BytesSigned(null, 0));
        ByteBufferManager.get2BytesUnsigned(FIELDS, 5);
    }

    @Test
    public void bitFlags() {
        // A mask tests true only when all its bits are set: 0x0B & 0x09 is 0x09, but 0x0B & 0x05
        // is 0x01, not 0x05.
        assertTrue(ByteBufferManager.getBitValueInt(0x0B, 0x09));
        assertFalse(ByteBufferManager.getBitValueInt(0x0B, 0x05));
        assertTrue(ByteBufferManager.getBitValueLong(0x100000000L, 0x100000000L));
        // A zero mask counts as set, whatever the value.
        assertTrue(ByteBufferManager.getBitValueShort((short) 0x40, (short) 0));

        assertEquals(0x0D, ByteBufferManager.setBitValueShort((short) 0x05, (short) 0x08, true));
        // Setting a bit that is already set leaves 0x05 unchanged; clearing it gives 0x01.
        assertEquals(0x05, ByteBufferManager.setBitValueShort((short) 0x05, (short) 0x04, true));
        assertEquals(0x01, ByteBufferManager.setBitValueShort((short) 0x05, (short) 0x04, false));
        // a mask only partly set is left alone either way
        assertEquals(0x05, ByteBufferManager.setBitValueShort((short) 0x05, (short) 0x06, true));
        assertEquals(0x05, ByteBufferManager.setBitValueShort((short) 0x05, (short) 0x06, false));
    }
}
