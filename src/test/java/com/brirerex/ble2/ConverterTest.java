/*
 * Checks Converter's conversions between byte arrays, byte lists, hex strings, unsigned shorts and
 * hex ASCII byte lists, along with how they handle null and empty input. It also checks its
 * integer recognition with and without a radix.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ConverterTest {

    /**
     * Covers zero, a low value, -1, the largest positive byte and the smallest negative byte.
     */
    private static final byte[] BYTES = { 0x00, 0x1A, (byte) 0xFF, 0x7F, (byte) 0x80 };

    @Test
    public void hexStringsRoundTrip() {
        // Each byte becomes two uppercase digits, zero padded.
        assertEquals("001AFF7F80", Converter.bytesToByteString(BYTES));
        List<Byte> list = Converter.byteStringToByteList("001AFF7F80");
        assertArrayEquals(BYTES, Converter.byteListToByteArray(list));
        assertEquals("001AFF7F80", Converter.bytesToByteString(list));
        assertEquals(Converter.byteArrayToByteList(BYTES), list);
        // byteArrayToHex writes lowercase and only the first given number of bytes, so 3 gives
        // 001aff.
        assertEquals("001aff", Converter.byteArrayToHex(BYTES, 3));
        assertEquals("ff", Converter.byteToHex((byte) -1));
    }

    @Test
    public void nullAndEmptyInputs() {
        // An empty array gives null, but an empty list gives "" through the list overload.
        assertNull(Converter.bytesToByteString((byte[]) null));
        assertNull(Converter.bytesToByteString(new byte[0]));
        assertNull(Converter.byteArrayToHex(null, 0));
        // A negative count gives null, while a count of zero gives "".
        assertNull(Converter.byteArrayToHex(BYTES, -1));
        assertEquals("", Converter.byteArrayToHex(BYTES, 0));
        assertNull(Converter.byteArrayToShortArray(null));
        assertNull(Converter.shortArrayToByteArray(null));
        assertEquals("", Converter.bytesToByteString(Arrays.<Byte>asList()));
    }

    @Test
    public void unsignedShortsAndHexAscii() {
        short[] shorts = Converter.byteArrayToShortArray(BYTES);
        // Bytes are read as unsigned: -1 becomes 255 and -128 becomes 128, and converting back
        // restores the original bytes.
        assertEquals(255, shorts[2]);
        assertEquals(128, shorts[4]);
        assertArrayEquals(BYTES, Converter.shortArrayToByteArray(shorts));

        // Each byte becomes two uppercase ASCII digit bytes. Decoding also accepts lowercase, so
        // '1', 'a' gives 0x1A.
        assertEquals(Arrays.asList((byte) 'F', (byte) 'F'), Converter.encodeInHEXASCII((byte) -1));
        assertEquals(Byte.valueOf((byte) 0x1A), Converter.decodeFromHEXASCII(Arrays.asList((byte) '1', (byte) 'a')));
        List<Byte> ascii = Converter.encodeBytesInHEXASCII(Converter.byteArrayToByteList(BYTES));
        assertEquals("001AFF7F80", Converter.byteListToString(ascii));
        assertArrayEquals(BYTES, Converter.byteListToByteArray(Converter.decodeBytesFromHEXASCII(ascii)));
    }

    @Test
    public void integersAreRecognised() {
        assertTrue(Converter.isInteger("-42"));
        // The default radix is 10, so "1f" passes only with radix 16. A minus sign is accepted
        // only at the start and only when digits follow it.
        assertTrue(Converter.isInteger("1f", 16));
        assertFalse(Converter.isInteger("1f"));
        assertFalse(Converter.isInteger("-"));
        assertFalse(Converter.isInteger(""));
        assertFalse(Converter.isInteger("4-2"));
    }
}
