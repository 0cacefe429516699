package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

/**
 * Represents the clear alarm characteristic
 * 
 */
public class CharacEasyBClearAlarm extends AbstractCharacteristicHelper
{
	/**
	 * Every class in this package uses the same service UUID; only the characteristic UUID
	 * differs. Here the characteristic is write-only.
	 */
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_CLEARALARM;

	/**
	 * Creates a clear alarm characteristic
	 */
	public CharacEasyBClearAlarm(){super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);}

	@Override
	/**
	 * This function has no side effects 
	 */
	protected void updateValues() {}	
	
	/**
	 * Sets the clear alarm command value, errors are traced
	 * @param p_value Clear alarm command value  
	 * @see eEasyBClearAlarmCommand
	 */
	public void setValue(int p_value)
	{
		// Exceptions, including one from a null m_gattCharacteristic, are traced and not rethrown,
		// so callers get no failure signal.
		try
		{
			// Only the low 8 bits are sent, so 0x101 goes out as 0x01 (clearAlarm).
			byte[] value = { (byte) (p_value & 0xFF) };
			m_gattCharacteristic.setValue(value);			
			writeToMachine();
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBClearAlarm.setValue():" + e.toString()); 
		}
	}
}
