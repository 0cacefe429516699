package com.brirerex.ble2;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a scanned BLE
 * device
 *
 */
public class SDWDevice
{
	//Declaration of the AndroidBaseDevice
	private BluetoothDevice m_device;
	//Date of last update activity
	private Date m_lastUpdate;
	//RSSI of the last received signal
	private int m_lastRSSI;
	//Adavertised data
	private byte[] m_lastScandata;
	
	/**
	 * Constructor
	 */
	public SDWDevice(BluetoothDevice device, int RSSIValue, byte[] scanRecord)
	{
		super();
		// The update time starts at construction. Only setRSSI refreshes it, so setScanData alone
		// does not keep the device from being lost.
		m_lastUpdate = Calendar.getInstance().getTime();
		m_device = device;
		m_lastRSSI = RSSIValue;
		m_lastScandata = scanRecord;
	}
	
	/**
	 * Get the associated device
	 */
	public BluetoothDevice getDevice()
	{
		return m_device;
	}
	
	/**
	 * Set the associated device
	 */
	public void setDevice(BluetoothDevice device)
	{
		m_device = device;
	}
	
	/**
	 * Set the last RSSI and refresh the update date
	 */
	public void setRSSI(int value)
	{
		m_lastRSSI = value;
		m_lastUpdate = Calendar.getInstance().getTime();
	}
	
	public int getRSSI()
	{
		return m_lastRSSI;
	}
	
	public void setScanData(byte[] data)
	{
		m_lastScandata = data;
	}
	
	/**
	 * Check if the device is lost ou not, based
	 * on the last received signal
	 */
	public boolean isLost()
	{
		// Lost once more than 10000 ms pass since the last RSSI update. Exactly 10000 ms is not
		// lost. Uses wall-clock time, so a clock change shifts the result.
		long CURRENT_TIME = Calendar.getInstance().getTime().getTime();
		long LAST_TIME = m_lastUpdate.getTime();
		final int LOST_TIME = 10000;
		if (CURRENT_TIME - LAST_TIME > LOST_TIME)
			return true;
		else
			return false;
	}
	
	/**
	 * For debugging purpose
	 */
	public String toString()
	{
		if (m_device == null)
			return "No device";
		
		// getName can be null, so "UNKNOWN" stands in.
		String desc = m_device.getName();
		if(desc==null)
			desc="UNKNOWN";
		return "Device "+desc+" at "+m_device.getAddress()+" signal "+m_lastRSSI;
	}
}
