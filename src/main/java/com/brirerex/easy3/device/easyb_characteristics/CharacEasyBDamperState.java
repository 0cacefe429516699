package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;
import com.brirerex.easy3.device.easyb_models.eEasyBDamperState;

/**
 * Represents the damper state characteristic, used to retrieve damper state
 * 
 */
public class CharacEasyBDamperState extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_DAMPERSTATE;

	/**
	 * This holds unknown (0xFE) until the first valid one-byte read.
	 */
	private int m_value = eEasyBDamperState.unknown; 
	
	/**
	 * Creates a characteristic of damper state 
	 */
	public CharacEasyBDamperState(){super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);}

	@Override
	/**
	 * Updates the state of damper value, according to the value of m_gattCharacteristic 
	 */
	protected void updateValues()
	{
		if(m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBDamperState.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// Exactly one byte is accepted. Any other length keeps the previous state and leaves
		// m_readResponseReceived unchanged.
		if(data == null || data.length != 1 )
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBDamperState.updateValues() : Received a GATT characteristic with bad len");
			return;
		}

		try
		{
			// Masking maps the signed byte to 0..255, so 0xFF reads as 255 (damperError) rather
			// than -1.
			m_value = (data[0] & 0xFF);	
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBDamperState.updateValues() : new value " + String.valueOf(m_value));
		}
		catch(Exception e)
		{
		}		

		m_readResponseReceived = true;
	}	

	/**
	 * Fetch the internal damper state value (which has been retrieved thanks to update() function)
	 * @return State of damper  
	 * @see eEasyBDamperState
	 */
	public int getValue()
	{
		return m_value;
	}
	
	/**
	 * This function has no side effects 
	 */
	public void setValue(byte value){}
}
