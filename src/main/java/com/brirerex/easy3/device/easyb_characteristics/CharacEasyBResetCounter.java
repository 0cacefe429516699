package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

/**
 * Represents the reset counter characteristic, used to reset internal counters of the gateway
 * 
 */
public class CharacEasyBResetCounter extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_RESETCOUNTERS;
	
	/**
	 * Creates a counter characteristic 
	 */
	public CharacEasyBResetCounter(){super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);}

	@Override
	/**
	 * This function has no side effects 
	 */
	protected void updateValues(){}
	
	/**
	 * Requests internal counters reset of the gateway, errors are traced
	 * @param p_value BitMask of counters to reset
	 * @see eEasyBResetCounter
	 */
	public void setValue(int p_value)
	{
		// Exceptions, including one from a null m_gattCharacteristic, are traced and not rethrown.
		try
		{
			// p_value is a bitmask from eEasyBResetCounter and bits can be combined: 0x20 | 0x40 =
			// 0x60 covers both closing and opening. Only the low byte is sent.
			byte[] value = { (byte) (p_value & 0xFF) };
			m_gattCharacteristic.setValue(value);			
			writeToMachine();
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBResetCounter.setValue():" + e.toString()); 
		}
	}
}
