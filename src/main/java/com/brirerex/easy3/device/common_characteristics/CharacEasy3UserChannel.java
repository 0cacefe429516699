/*
 * Reads and writes a one-byte channel number in the device's common service. setValue() sends a
 * new channel, and updateValues() stores the value read back in m_value. A write does not change
 * m_value, so getValue() reports the last value read, not the last one written.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3UserChannel extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_USERCHANNEL;
	
	private int m_value = 0; // uint_8 type
		
	public CharacEasy3UserChannel()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, true);
	}
	
	public void setValue(int value)
	{
		try
		{
		    byte[] bytes = new byte[1];
		    // Only the low 8 bits are sent, so 260 goes out as 4.
		    bytes[0] = (byte) (value & 0xFF);
			m_gattCharacteristic.setValue(bytes);
			writeToMachine();
		}
		catch (Exception e)
		{
			// Failures, including a null characteristic, are logged rather than thrown.
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3UserChannel.setValue():"+e.toString());
		}
	}
	
	/**
	 * Implement abstract update method
	 */
	@Override
	protected void updateValues() 
	{
		if(null == m_gattCharacteristic)
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3UserChannel.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		if((null != bytes) && (bytes.length == 1))
		{
			try
			{
				m_value 	= bytes[0];
				// The mask keeps a channel byte above 127 positive.
				m_value 	= m_value & 0xFF;
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3UserChannel.updateValues() : Received a GATT characteristic with bad len");
		}
	}
	
	public int getValue()
	{
		return m_value;
	}
}
