/*
 * Plain JUnit tests, without Robolectric, for the static helpers in Converter. They cover round
 * trips between bytes, hex strings and byte lists, what null, empty or negative-length input
 * returns, unsigned short conversion, hex-ASCII encoding and decoding, and the integer checks.
 */
package com.brirerex.utils;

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
     * The sample covers zero, a middle value, 0xFF, the largest positive byte 0x7F and the most
     * negative byte 0x80, the cases where sign handling goes wrong.
     */
    private static final byte[] BYTES = { 0x00, 0x1A, (byte) 0xFF, 0x7F, (byte) 0x80 };

    @Test
    public void hexStringsRoundTrip() {
        assertEquals("001AFF7F80", Converter.bytesToByteString(BYTES));
        // Parsing accepts lowercase input even though bytesToByteString writes uppercase.
        assertArrayEquals(BYTES, Converter.byteStringToBytes("001aff7f80"));
        List<Byte> list = Converter.byteStringToByteList("001AFF7F80");
        assertArrayEquals(BYTES, Converter.byteListToByteArray(list));
        assertEquals(Converter.byteArrayToByteList(BYTES), list);
        assertEquals("001AFF7F80", Converter.bytesToByteString(list));
        // Given bytes 1A FF 7F 80 and a count of 2, only the first two bytes are written, and in
        // lowercase: "1aff".
        assertEquals("1aff", Converter.byteArrayToHex(Arrays.copyOfRange(BYTES, 1, 5), 2));
        assertEquals("80", Converter.byteToHex((byte) 0x80));
    }

    @Test
    public void nullAndEmptyInputs() {
        assertNull(Converter.bytesToByteString((byte[]) null));
        assertNull(Converter.bytesToByteString(new byte[0]));
        assertNull(Converter.byteArrayToHex(new byte[0], 0));
        assertNull(Converter.byteArrayToHex(BYTES, -1));
        assertNull(Converter.byteArrayToShortArray(null));
        assertNull(Converter.shortArrayToByteArray(null));
        assertArrayEquals(new byte[0], Converter.byteStringToBytes(""));
    }

    @Test
    public void unsignedShortsAndHexAscii() {
        short[] shorts = Converter.byteArrayToShortArray(BYTES);
        // Each byte is read unsigned, so 0xFF becomes 255 and not -1.
        assertEquals(255, shorts[2]);
        assertArrayEquals(BYTES, Converter.shortArrayToByteArray(shorts));

        assertEquals(Arrays.asList((byte) '7', (byte) 'F'), Converter.encodeInHEXASCII((byte) 0x7F));
        // Decoding accepts the same digit in either case.
        assertEquals(Byte.valueOf((byte) 0xFF), Converter.decodeFromHEXASCII(Arrays.asList((byte) 'f', (byte) 'F')));
        List<Byte> ascii = Converter.encodeBytesInHEXASCII(Converter.byteArrayToByteList(BYTES));
        assertEquals("001AFF7F80", Converter.byteListToString(ascii));
        assertArrayEquals(BYTES, Converter.byteListToByteArray(Converter.decodeBytesFromHEXASCII(ascii)));

        assertTrue(Converter.isInteger("-7"));
        assertTrue(Converter.isInteger("ff", 16));
        // A sign alone and an empty string are both rejected.
        assertFalse(Converter.isInteger("-"));
        assertFalse(Converter.isInteger(""));
    }
}
