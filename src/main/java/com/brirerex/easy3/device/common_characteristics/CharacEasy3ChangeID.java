/*
 * Sends a one-byte value to a characteristic in the device's common service. The class only
 * writes, so its updateValues() has nothing to parse.
 */
package com.brirerex.easy3.device.common_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.ble2.Tracer.TraceType;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

public class CharacEasy3ChangeID extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID = Easy3GATTAttributes.EASY3_COMMON_SERVICE;
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASY3_COMMON_CHANGE_ID;
	
	public CharacEasy3ChangeID()
	{
		super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);
	}
	
	public void setValue(int value)
	{
		try
		{
		    byte[] bytes = new byte[1];
		    // Keeps only the low 8 bits, so 300 is sent as 44 and -1 as 0xFF.
		    bytes[0] = (byte) (value & 0xFF);
			m_gattCharacteristic.setValue(bytes);
			writeToMachine();
		}
		catch (Exception e)
		{
			// A null characteristic or a failed write is logged here and not thrown to the caller.
			Tracer.getInstance().addLog(TraceType.ERROR, "CharacEasy3ChangeID.setValue():"+e.toString());
		}
	}
	
	@Override
	protected void updateValues() 
	{
		// write-only characteristic : nothing to read back
	}
}
