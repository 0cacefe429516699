/*
 * Checks that BSTPacket.buildCMDPacket lays out a command as a 20-byte array, with the type id in
 * byte 0, the payload from byte 1 and zeros after it. It also checks that the method returns null
 * for payloads a type does not accept and for ids that are not commands.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class BSTPacketTest {

    @Test
    public void commandPacketsAreTwentyBytes() {
        // A NEXT command carries no payload: the 9 passed in does not appear, so bytes 1 to 19
        // stay zero.
        assertArrayEquals(withId(BSTPacket.TYPE_CMD_NEXT), BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_NEXT, new byte[] { 9 }));

        byte[] get = withId(BSTPacket.TYPE_CMD_GET);
        get[1] = 2;
        get[2] = 4;
        get[3] = (byte) 0xFF;
        // GET copies all four payload bytes, the trailing zero included, into bytes 1 to 4.
        assertArrayEquals(get, BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, new byte[] { 2, 4, (byte) 0xFF, 0 }));
        byte[] payload = new byte[18];
        Arrays.fill(payload, (byte) 5);
        byte[] full = withId(BSTPacket.TYPE_CMD_GET);
        Arrays.fill(full, 1, 19, (byte) 5);
        // Eighteen bytes is the largest GET payload shown to fit: bytes 1 to 18 hold it and byte
        // 19 stays zero, while a 19-byte payload is refused below.
        assertArrayEquals(full, BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, payload));

        byte[] err = withId(BSTPacket.TYPE_CMD_ERR);
        err[1] = 7;
        assertArrayEquals(err, BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_ERR, new byte[] { 7 }));
    }

    private static byte[] withId(byte id) {
        byte[] packet = new byte[20];
        packet[0] = id;
        return packet;
    }

    @Test
    public void refusedIdsAndPayloads() {
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, new byte[19]));
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_GET, null));
        // ERR takes a single payload byte, so two bytes are refused, as is null.
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_ERR, new byte[2]));
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_CMD_ERR, null));
        // Response and undefined ids are not command types, so they give null.
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_RSP_PARAM, null));
        assertNull(BSTPacket.buildCMDPacket(BSTPacket.TYPE_UNDEF, null));
    }
}
