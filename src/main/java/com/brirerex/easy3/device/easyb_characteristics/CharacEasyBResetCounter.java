package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;

/**
 * Represents the reset counter characteristic, used to reset internal counters of the gateway
 * 
 */
public class CharacEasyBResetCounter extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = "5D954420-DCBF-407D-80C5-754F68EA2720"; 
	public static String CHARACTERISTIC_UUID = "5D954426-DCBF-407D-80C5-754F68EA2720";
	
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
