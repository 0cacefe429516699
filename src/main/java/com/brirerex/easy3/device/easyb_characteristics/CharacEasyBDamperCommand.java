package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

/**
 * Represents the damper controller characteristic, used to control damper
 * 
 */
public class CharacEasyBDamperCommand extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_DAMPERCMD;
	
	/**
	 * Create a damper controller characteristic
	 */
	public CharacEasyBDamperCommand(){super(SERVICE_UUID, CHARACTERISTIC_UUID, false, false, true);}

	/**
	 *  This function has no side effects 
	 */
	@Override
	protected void updateValues(){}
	
	/**
	 * Sets the damper state on gateway, errors are traced 
	 * @param p_value Damper state to set 
	 * @see eEasyBDamperCommand
	 */
	public void setValue(int p_value)
	{
		// Exceptions, including one from a null m_gattCharacteristic, are traced and not rethrown,
		// so a failed write is invisible to the caller.
		try
		{
			// Only the low byte is sent, so 0x101 is written as 0x01 (openDamper).
			byte[] value = { (byte) (p_value & 0xFF) };
			m_gattCharacteristic.setValue(value);			
			writeToMachine();
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBDamperCommand.setValue():" + e.toString()); 
		}
	}
}
