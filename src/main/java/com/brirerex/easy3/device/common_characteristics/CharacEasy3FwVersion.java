/*
 * Reads the firmware version string from the device's common service. updateValues() decodes the
 * read response into m_value and marks the read as received. getValue() returns the cached text,
 * which is "0.0" before any valid read.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3FwVersion extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_FW_VERSION;
	
	private String m_value = "0.0"; // String type
		
	public CharacEasy3FwVersion()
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
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3FwVersion.updateValues(): try to use a null characteristic");
			return;
		}
		
		byte[] bytes = getCharacteristicValues(m_gattCharacteristic);
		// Payloads shorter than three bytes are rejected and logged, while longer ones are
		// accepted whole.
		if((null != bytes) && (bytes.length >= 3))
		{
			try
			{
				// Decodes as UTF-8 and trims, which strips spaces and control characters such as
				// NUL from both ends, so "1.2\0" becomes "1.2". The catch is required because this
				// String constructor declares UnsupportedEncodingException.
				m_value 	= new String(bytes,"UTF-8").trim();
			}
			catch (Exception e) {}
			
			m_readResponseReceived = true;
		}
		else
		{
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3FwVersion.updateValues() : Received a GATT characteristic with bad len");
		}
	}
	
	public String getValue()
	{
		return m_value;
	}
	
	public void setValue(byte value)
	{
		// not allowed : read only value
	}
}
