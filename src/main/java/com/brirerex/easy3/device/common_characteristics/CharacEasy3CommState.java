/*
 * Holds the last communication-state byte read from the device's common service. updateValues()
 * parses a read response into m_value and sets m_readResponseReceived. getValue() returns the
 * cached code, which eEasy3CommState.toString() can turn into a label.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3CommState extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_COMMSTATUS;
	
	/**
	 * Starts at 0xFF, the same value as eEasy3CommState.unknown, and keeps it until a valid read
	 * arrives.
	 */
	private int m_value = 255; // 0x000000FF (uint_8 type)
		
	public CharacEasy3CommState()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);
	}
	
	/**
	 * Implement abstract update method
	 */
	@Override
	protected void updateValues() 
	{
		if(null == m_gattCharacteristic)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3CommState.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		if((null != bytes) && (bytes.length == 1))
		{
			try
			{
				m_value 	= bytes[0];
				// Undoes sign extension: the byte 0xC8 reads as -56, and masking gives 200.
				m_value 	= m_value & 0xFF;
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			// For any length other than one byte, m_value is left unchanged and the received flag
			// is not set here.
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3CommState.updateValues() : Received a GATT characteristic with bad len");
		}
	}
	
	public int getValue()
	{
		return m_value;
	}
	
	public void setValue(byte value)
	{
		// not allowed : read only value
	}
}
