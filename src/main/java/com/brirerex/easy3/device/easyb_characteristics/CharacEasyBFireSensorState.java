package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;
import com.brirerex.easy3.device.easyb_models.eEasyBFireSensorState;

/**
 * Represents the fire sensor state characteristic, used to retrieve fire sensor state
 * 
 */
public class CharacEasyBFireSensorState extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_FIRESENSE;

	/**
	 * This starts as unknown (0xFF), the same value a one-byte read of 0xFF yields, so only
	 * m_readResponseReceived tells them apart.
	 */
	private int m_value = eEasyBFireSensorState.unknown; 
	
	/**
	 * Creates a fire sensor state characteristic
	 */
	public CharacEasyBFireSensorState(){super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);}

	@Override
	/**
	 * Updates the state of fire sensor value, according to the value of m_gattCharacteristic 
	 */
	protected void updateValues()
	{
		if(m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBFireSensorState.updateValues(): try to use a null characteristic");
			return;
		}

		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// Exactly one byte is accepted. Any other length keeps the previous state and leaves
		// m_readResponseReceived unchanged.
		if(data == null || data.length != 1 )
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBFireSensorState.updateValues() : Received a GATT characteristic with bad len");
			return;
		}

		try
		{
			// Masking gives 0..255, so 0xFF compares equal to eEasyBFireSensorState.unknown rather
			// than reading as -1.
			m_value = (data[0] & 0xFF);			
		}
		catch(Exception e)
		{
		}		

		m_readResponseReceived = true;
	}	

	/**
	 * Fetch the internal fire sensor value (which has been retrieved thanks to update() function)
	 * @return State of fire sensor  
	 * @see eEasyBFireSensorState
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
