/*
 * Holds the last operating-state code read from the device's common service. updateValues()
 * accepts exactly one byte, stores it unsigned in m_value and marks the read as received.
 * getValue() returns the code, which eEasy3State.toString() maps to a label.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3State extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE;
	
	/**
	 * 0xFF matches eEasy3State.unknown, so a state that has never been read shows as unknown.
	 */
	private int m_value = 255; // 0x000000FF (uint_8 type)
		
	public CharacEasy3State()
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
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3State.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		if((null != bytes) && (bytes.length == 1))
		{
			try
			{
				m_value 	= bytes[0];
				// Without the mask, the byte 0xFF would read as -1 and match no eEasy3State code.
				// With it, the value is 255, which is unknown.
				m_value 	= m_value & 0xFF;
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3State.updateValues() : Received a GATT characteristic with bad len");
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
