package com.brirerex.ble2;

public class BSTPacket {

	// GET Commands identifiers
	public static final byte TYPE_CMD_INIT = 0x01;
	public static final byte TYPE_CMD_NEXT = 0x02;
	public static final byte TYPE_CMD_GET  = 0x04;
	public static final byte TYPE_CMD_ERR  = 0x0F;				// 15 - Get Command Error

	// SET responses identifiers
	public static final byte TYPE_RSP_PARAM = 0x11;
	public static final byte TYPE_RSP_INFO = 0x12;
	public static final byte TYPE_RSP_NONE = 0x13;

	// SET commands header (WRITE commands)
	public static final byte TYPE_DSS_NEXT = 0x01;				// Acknowledge received packet
	public static final byte TYPE_DSS_GET  = 0x02;				// Ask for new packet
	public static final byte TYPE_DSS_ERR  = 0x0F;				// 15 - Set Command Error

	// Length presets
	public static final int RCV_PAYLOAD_SIZE = 18;
	public static final int SND_PAYLOAD_SIZE = 18;
	/**
	 * 19 = 18 payload bytes plus the id byte.
	 */
	public static final int CMD_PAYLOAD_SIZE = SND_PAYLOAD_SIZE + 1;
	public static final int PACKET_SIZE      = RCV_PAYLOAD_SIZE + 2;

	// GET commands flags
	public static final byte END_SN   = 0x01;					// End of SN list
	public static final byte ALT_FLAG = 0x02;					// Alternate BST on SNs
	public static final byte PAD_FLAG = 0x04;					// Padding Zeros at packet end
	public static final int MAX_GET_SNIS = 9; 					// Max SNIs in a get response

	public static final byte TYPE_UNDEF = -1;

	/**
	 * Build and complete WRITE data packet for the protocol.
	 * @param id (byte)
	 * @param payload (byte[])
	 * @return packet The built packet if the operation success, NULL else.
	 */
	public static byte[] buildCMDPacket(byte id, byte[] payload) {

		// Java zero-fills the array, so unused payload bytes are sent as zeros. Byte 0 holds the
		// id and payload fills at most bytes 1 to 18, so byte 19 is always zero.
		byte[] packet = new byte[PACKET_SIZE]; // Total packet length must be 20 bytes
		byte[] res = null;

		// Header
		packet[0] = id;

		// Payload
		switch (packet[0])
		{
		case TYPE_CMD_NEXT:
		case TYPE_CMD_INIT:
			// No payload
			break;
		case TYPE_CMD_ERR:
			// An error command needs exactly one payload byte.
			if ((payload == null) || (payload.length != 1))
			{
				return res;
			}

			packet[1] = (byte) (payload[0] & 0xff);
			break;
		case TYPE_CMD_GET:
			if ((payload == null) || (payload.length > SND_PAYLOAD_SIZE))
			{
				return res;
			}
			System.arraycopy(payload, 0, packet, 1, payload.length);
			break;
		// Any other id, including the response types, yields null.
		default:
			return res;
		}

		res = packet;

		return res;
	}
}
