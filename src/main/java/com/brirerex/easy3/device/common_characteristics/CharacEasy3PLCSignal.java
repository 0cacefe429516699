/*
 * Reads the two-byte PLC signal measurement from the device's common service into a
 * cEasy3PLCSignal. updateValues() fills the object's SNR and PGA fields in place and marks the
 * read as received. getValue() hands out that same object, and its toString() turns PGA into a
 * quality label.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;
import com.brirerex.easy3.device.common_models.cEasy3PLCSignal;

public class CharacEasy3PLCSignal extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_PLC_SIGNAL;
	
	/**
	 * One instance lasts for the helper's lifetime, so callers holding the returned reference see
	 * later reads overwrite it.
	 */
	private cEasy3PLCSignal	 m_value = new cEasy3PLCSignal(); 
		
	public CharacEasy3PLCSignal()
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
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3PLCSignal.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		if((null != bytes) && (bytes.length == 2))
		{
			try
			{
				// Byte 0 is SNR and byte 1 is PGA, each masked to 0–255. For example, 0xFE becomes
				// 254.
				m_value.SNR 	= bytes[0];
				m_value.SNR 	= m_value.SNR & 0xFF;
				
				m_value.PGA 	= bytes[1];
				m_value.PGA 	= m_value.PGA & 0xFF;
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3PLCSignal.updateValues() : Received a GATT characteristic with bad len");
		}
	}
	
	public cEasy3PLCSignal getValue()
	{
		return m_value;
	}
	
	public void setValue(byte value)
	{
		// not allowed : read only value
	}
}
