package com.brirerex.ble2;

/**
 * Interface to handle request responses
 *
 */
public interface ByteSequenceTransferListener 
{
	/**
	 * Receives the response of a byte sequence transfer request.
	 */
	public void handleBSTResponse(BSTResponse response);
}
