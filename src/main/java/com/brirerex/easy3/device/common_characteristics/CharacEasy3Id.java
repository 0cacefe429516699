/*
 * Caches the one-byte identifier read from the device's common service. updateValues() checks the
 * payload, stores it as an unsigned value in m_value and marks the read as received. getValue()
 * returns the cached number, which is 0 before any valid read.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3Id extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_ID;
	
	private int m_value = 0; // uint_8 type
		
	public CharacEasy3Id()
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
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3Id.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		if((null != bytes) && (bytes.length == 1))
		{
			try
			{
				m_value 	= bytes[0];
				// Masks off sign extension, so bytes 0x80 to 0xFF give 128 to 255 instead of
				// negative numbers.
				m_value 	= m_value & 0xFF;
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			// A null payload or one of the wrong length leaves the previous value in place.
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3Id.updateValues() : Received a GATT characteristic with bad len");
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
