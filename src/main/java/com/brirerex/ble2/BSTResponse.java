/*
 * Carries one byte-sequence-transfer event to a listener. The type is one of the four BST_RESP_
 * codes, and the constructor stores result, connection state, version, byte buffer and size
 * exactly as given.
 */
package com.brirerex.ble2;

public class BSTResponse {

	public static final int BST_RESP_CONN_STATE        = 0;
	public static final int BST_RESP_BYTES_RECEIVED    = 1;
	public static final int BST_RESP_BYTES_SENT        = 2;
	public static final int BST_RESP_BYTES_SENT_PROGRESS = 3;

	private int m_type;
	private boolean m_result;
	private int m_connState;
	private int m_version;
	/**
	 * Holds the array passed to the constructor itself, not a copy.
	 */
	private byte[] m_bytes;
	private int m_size;

	public BSTResponse(int type, boolean result, int connState, int version, byte[] bytes, int size) {
		m_type = type;
		m_result = result;
		m_connState = connState;
		m_version = version;
		m_bytes = bytes;
		m_size = size;
	}

	public int getType() {
		return m_type;
	}

	public boolean getResult() {
		return m_result;
	}

	public int getConnState() {
		return m_connState;
	}

	public int getVersion() {
		return m_version;
	}

	public byte[] getBytes() {
		return m_bytes;
	}

	public int getSize() {
		return m_size;
	}

}
