package com.brirerex.easy3.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3ChangeID;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3CommState;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3FwVersion;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3Id;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3PLCSignal;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3State;
import com.brirerex.easy3.device.common_characteristics.CharacEasy3UserChannel;
import com.brirerex.easy3.device.common_models.cEasy3PLCSignal;
import com.brirerex.easy3.device.common_models.eEasy3Type;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBClearAlarm;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBCounters;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBDamperCommand;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBDamperState;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBFireSensorState;
import com.brirerex.easy3.device.easyb_characteristics.CharacEasyBResetCounter;
import com.brirerex.easy3.device.easyb_models.cEasyBCounters;
import com.brirerex.easy3.device.easyb_models.eEasyBClearAlarmCommand;
import com.brirerex.easy3.device.easyb_models.eEasyBDamperCommand;
import com.brirerex.easy3.device.easyb_models.eEasyBResetCounter;

import java.util.ArrayList;

/**
 * Wraps one BLEInterface and a fixed set of characteristic helpers. Getters return the last value
 * each helper read; they do not query the device themselves.
 */
public class Easy3Device implements BLEInterface.DeviceConnectionListener
{
	private static final String SDK_VERSION = "1.0";
	
	private BLEInterface mBleInterface = new BLEInterface();
	
	private Context mContext;
	
	/**
	 * The EasyB-specific reads in getInitialValues run only while this is 0, which is its starting
	 * value.
	 */
	private int mEasy3Type = eEasy3Type.easyB;

	private ArrayList<AbstractCharacteristicHelper> mCharacteristicsList = new ArrayList<AbstractCharacteristicHelper>();
	
	/*******************************
	 * Characteristics objects
	 ******************************/
	//Common characteristics
	private CharacEasy3Id 			mCharacEasy3Id;
	private CharacEasy3State 		mCharacEasy3State;
	private CharacEasy3CommState 	mCharacEasy3CommState;
	private CharacEasy3UserChannel 	mCharacEasy3UserChannel;
	private CharacEasy3PLCSignal 	mCharacEasy3PLCSignal;
	private CharacEasy3ChangeID 	mCharacEasy3ChangeID;
	private CharacEasy3FwVersion 	mCharacEasy3FwVersion;
	//Specific EasyB
	private CharacEasyBClearAlarm 		mCharacEasyBClearAlarm;
	private CharacEasyBCounters 		mCharacEasyBCounters;
	private CharacEasyBDamperCommand 	mCharacEasyBDamperCommand;
	private CharacEasyBDamperState 		mCharacEasyBDamperState;
	private CharacEasyBFireSensorState 	mCharacEasyBFireSensorState;
	private CharacEasyBResetCounter 	mCharacEasyBResetCounter;
	
	/*******************************
	 * Constructors
	 ******************************/
	public Easy3Device(Context context)
	{
		this.mContext = context;
		
		// Every helper must exist and be added to mCharacteristicsList before initialize(),
		// because initialize() passes that list to BLEInterface.
		this.mCharacEasy3Id				= new CharacEasy3Id();
		this.mCharacEasy3State			= new CharacEasy3State();
		this.mCharacEasy3CommState		= new CharacEasy3CommState();
		this.mCharacEasy3UserChannel	= new CharacEasy3UserChannel();
		this.mCharacEasy3PLCSignal		= new CharacEasy3PLCSignal();
		this.mCharacEasy3ChangeID		= new CharacEasy3ChangeID();
		this.mCharacEasy3FwVersion		= new CharacEasy3FwVersion();
		
		this.mCharacEasyBClearAlarm		= new CharacEasyBClearAlarm();
		this.mCharacEasyBCounters		= new CharacEasyBCounters();
		this.mCharacEasyBDamperCommand	= new CharacEasyBDamperCommand();
		this.mCharacEasyBDamperState	= new CharacEasyBDamperState();
		this.mCharacEasyBFireSensorState= new CharacEasyBFireSensorState();
		this.mCharacEasyBResetCounter	= new CharacEasyBResetCounter();
		
		// Add common characteristics to the list
		this.mCharacteristicsList.add(mCharacEasy3Id);
		this.mCharacteristicsList.add(mCharacEasy3State);
		this.mCharacteristicsList.add(mCharacEasy3CommState);
		this.mCharacteristicsList.add(mCharacEasy3UserChannel);
		this.mCharacteristicsList.add(mCharacEasy3PLCSignal);
		this.mCharacteristicsList.add(mCharacEasy3ChangeID);
		this.mCharacteristicsList.add(mCharacEasy3FwVersion);
		// Add EasyB specific characteristics to the list
		this.mCharacteristicsList.add(mCharacEasyBClearAlarm);
		this.mCharacteristicsList.add(mCharacEasyBCounters);
		this.mCharacteristicsList.add(mCharacEasyBDamperCommand);
		this.mCharacteristicsList.add(mCharacEasyBDamperState);
		this.mCharacteristicsList.add(mCharacEasyBFireSensorState);
		this.mCharacteristicsList.add(mCharacEasyBResetCounter);
	}
	
	/**
	 * Call this once, after construction and before connect(). On failure the connection listener
	 * is not registered, so the MTU change on connect will not happen.
	 */
	public boolean initialize(Activity act)
	{
		if (!mBleInterface.initialize(act, mCharacteristicsList))
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not initialize BLEInterface");
			return false;
		}
		// Subscribe to connection event 
		this.mBleInterface.addDeviceConnectionListener(this);
		
		return true;
	}

	public BLEInterface getBLEInterface()
	{
		return this.mBleInterface;
	}
	
	public Boolean isConnected()
	{
		return this.mBleInterface.isConnected();
	}
	
	/*******************************
	 * Common Easy functions
	 ******************************/
	/**
	 * public String getEasy3Name()
	 * 
	 * This function will return the Easy3 Device Name. 
	 * 
	 * @return The device's name
	 */
	public String getEasy3Name()
	{
		return this.mBleInterface.getDevice().getName();
	}
	
	/**
	 * public String getEasy3TypeString()
	 * 
	 * This function will return the Easy3 Device Type as a string. 
	 * 
	 * @return The name of the device's type from the eEasy3Type enum.
	 */
	public String getEasy3TypeString()
	{
		// Mapped from mEasy3Type, not read from the device.
		return eEasy3Type.getString(this.mEasy3Type);
	}
	
	public int getEasy3Type()
	{
		return this.mEasy3Type;
	}
	
	/**
	 * public int getEasy3Id()
	 * 
	 * This function will return the Easy3's Id. 
	 * 
	 * @return The Easy3's id.
	 */
	public int getEasy3Id()
	{
		// This returns the cached value of the Id characteristic, which getInitialValues reads. It
		// does not change after setEasy3Id until the Id is read again.
		return this.mCharacEasy3Id.getValue();
	}
	
	/**
	 * public void setEasy3Id(int id)
	 * 
	 * This function will set the Easy3's Id. 
	 * 
	 * @param id			The id to set in the Easy3 device
	 * 
	 */
	public void setEasy3Id(int id)
	{
		// The id is written through the separate ChangeID characteristic, not the Id
		// characteristic that getEasy3Id reads.
		this.mCharacEasy3ChangeID.setValue(id);
	}
	
	/**
	 * getEasy3Status()
	 * 
	 * This function will return the device status. The value is only updated
	 * when an explicit read is done, for example with forceEasy3StatusRead().
	 * 
	 * @return The status of the EASY3 device.
	 */
	public int getEasy3Status()
	{
		return this.mCharacEasy3State.getValue();
	}
	
	/**
	 * forceEasy3StatusRead()
	 * 
	 * This function will make an explicit read on the station to read its status. 
	 * See getEasy3Status().
	 * 
	 */
	public void forceEasy3StatusRead()
	{
		this.mCharacEasy3State.readFromMachine();
	}

	/**
	 * getEasy3FWVersion()
	 * 
	 * This function will find the firmware version.
	 * The firmware version is read at the connection of the device.
	 *  
	 * @return an String containing the version of the firmware
	 * 
	 */
	public String getEasy3FWVersion()
	{
		return this.mCharacEasy3FwVersion.getValue();
	}
	
	/**
	 * getEasy3CommStatus()
	 * 
	 * This function will find the current network status of the device.
	 * This state is read at connection time.
	 * 
	 * @return the current network status of the device
	 * 
	 */
	public int getEasy3CommStatus()
	{
		return this.mCharacEasy3CommState.getValue();
	}
	
	/**
	 * getEasy3UserChannel()
	 * 
	 * This function will get the device current User Channel.
	 * This value is read at connection time. 
	 *  
	 * @return the current user channel of the device
	 * 
	 */
	public int getEasy3UserChannel()
	{
		return this.mCharacEasy3UserChannel.getValue();
	}
	
	/**
	 * setEasy3UserChannel()
	 * 
	 * This function will set the device User Channel. The new
	 * value is re-read to make sure of the value set in the Easy3.
	 *  
	 * @param channel			Channel number
	 * 
	 */
	public void setEasy3UserChannel(int channel)
	{
		// The read-back refreshes the cached value, so getEasy3UserChannel reports what the device
		// holds rather than what was requested.
		this.mCharacEasy3UserChannel.setValue(channel);
		this.mCharacEasy3UserChannel.readFromMachine();
	}
	
	/**
	 * getEasy3PLCSignalStrength()
	 * 
	 * This function will get the device current PLC signal strength. This
	 * value can be used to determined if you have a good PLC receiving signal.
	 *  
	 * @return the current PLC status of the device.
	 * 
	 */
	public cEasy3PLCSignal getEasy3PLCSignalStrength()
	{
		return this.mCharacEasy3PLCSignal.getValue();
	}
	
	/**
	 * getEasyBFireSensorState()
	 * 
	 * This function will read the current fire sensor state of the Easy Basic device.
	 * 
	 * @return the current fire sensor state of the easy basic
	 * 
	 */
	public int getEasyBFireSensorState()
	{
		return this.mCharacEasyBFireSensorState.getValue();
	}
	
	/**
	 * This function will read the current state of the Easy3(damper) device.
	 * 
	 * @return the current damper state of the easy3
	 * 
	 */
	public int getEasyBDamperState()
	{
		return this.mCharacEasyBDamperState.getValue();
	}
	
	/**
	 * closeEasyBDamper()
	 * 
	 * This function will set the Easy3(Damper)'s damper into the close
	 * position.
	 * 
	 */
	public void closeEasyBDamper()
	{
		// Damper command values: 0 closes and 1 opens.
		this.mCharacEasyBDamperCommand.setValue(eEasyBDamperCommand.closeDamper);
	}
	
	/**
	 * openEasyBDamper()
	 * 
	 * This function will set the Easy3(Damper)'s damper into the open
	 * position.
	 * 
	 */
	public void openEasyBDamper()
	{
		this.mCharacEasyBDamperCommand.setValue(eEasyBDamperCommand.openDamper);
	}
	
	/**
	 * clearEasyBFireAlarm()
	 * 
	 * This function will clear an alarm for an Easy3(Damper) or EasyB.
	 * 
	 */
	public void clearEasyBFireAlarm()
	{
		this.mCharacEasyBClearAlarm.setValue(eEasyBClearAlarmCommand.clearAlarm);
	}
	
	/**
	 * getEasyBCounters()
	 * 
	 * This function will return the multiple counters from the EasyB and Easy3.
	 * 
	 * The counters are read at the connection and can be re-updated with
	 * forceEasyBCountersRead().
	 *  
	 * @return an object containing multiple counters. 
	 * 
	 */
	public cEasyBCounters getEasyBCounters()
	{
		return this.mCharacEasyBCounters.getValue();
	}
	
	/**
	 * forceEasyBCountersRead()
	 * 
	 * This function will force a refresh of the counters from the EasyB device.
	 * 
	 */
	public void forceEasyBCountersRead()
	{
		this.mCharacEasyBCounters.readFromMachine();
	}
	
	/**
	 * resetAllEasyBCounters()
	 * 
	 * This function can be used to reset all counters of the EasyB device.
	 * 
	 */
	public void resetAllEasyBCounters()
	{
		// Each single-counter reset below writes one bit (0x01, 0x08, 0x10, 0x20, 0x40). 0xFF sets
		// every bit, so it covers all of them; their union alone would be 0x79.
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetAll);
	}
	
	/**
	 * resetEasyBFuseCounter()
	 * 
	 * This function can be used to reset the fuse counter of the EasyB device.
	 * 
	 */
	public void resetEasyBFuseCounter()
	{
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetFuseAlarm);
	}
	
	/**
	 * resetEasyBClearAlarmCounter()
	 * 
	 * This function can be used to reset the clear alarm counter of the EasyB device.
	 * 
	 */
	public void resetEasyBClearAlarmCounter()
	{
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetClearAlarm);
	}
	
	/**
	 * resetEasyBFireSensorALarmCounter()
	 * 
	 * This function can be used to reset the firesensor counter of the EasyB device.
	 * 
	 */
	public void resetEasyBFireSensorALarmCounter()
	{
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetFireSensorAlarm);
	}
	
	/**
	 * resetEasyBDamperClosingCounter()
	 * 
	 * This function can be used to reset the damper close counter of the Easy3 device.
	 * 
	 */
	public void resetEasyBDamperClosingCounter()
	{
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetClosingCounter);
	}
	
	/**
	 * resetEasyBDamperOpeningCounter()
	 * 
	 * This function can be used to reset the damper open counter of the Easy3 device.
	 * 
	 */
	public void resetEasyBDamperOpeningCounter()
	{
		this.mCharacEasyBResetCounter.setValue(eEasyBResetCounter.resetOpeningCounter);
	}
	
	/*******************************
	 * BLE functions 
	 ******************************/
	/**
	 * connect(String mac_address)
	 * 
	 * This function will connect to the device with the given address.
	 */
	public boolean connect(String mac_address)
	{
		// Connect to the gatt server on the device.
        return this.mBleInterface.connectToDevice(mac_address);
	}


	/*******************************
	 * DeviceConnectionListener Implementation 
	 ******************************/
	@Override
	public  void connectionChanged(BluetoothDevice device,boolean isConnected)
	{
		// Disconnection events need no action here.
		if(isConnected)
		{
			// On Android 5.0+ => Change the MTU.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	    	{
	    		// BluetoothGatt.requestMtu exists only from API 21, so older systems keep the
	    		// default MTU.
	    		this.mBleInterface.changeMTU(200);
	    	}
		}
	}

	/**
	 * getInitialValues()
	 * 
	 * This function should be called upon a connection event to establish which
	 * information is available on the easy3 by asking for it.
	 */
	public boolean getInitialValues()
	{
		// When not connected, nothing is read and false is returned.
		if (this.mBleInterface.isConnected())
		{
			// The non-short-circuit & is deliberate, so every read is issued even if an earlier
			// one fails. The result is true only if all of them succeeded. Switching to && would
			// skip the remaining reads after the first failure.
			boolean success = this.mCharacEasy3State.readFromMachine()      & 
							 this.mCharacEasy3FwVersion.readFromMachine()  &
							 this.mCharacEasy3CommState.readFromMachine()  &
							 this.mCharacEasy3Id.readFromMachine()         &
							 this.mCharacEasy3UserChannel.readFromMachine()&
							 this.mCharacEasy3PLCSignal.readFromMachine()   ;
			
			// Do specific EasyB work
			if (this.mEasy3Type == eEasy3Type.easyB)
			{
				// Same rule as above: all three EasyB reads are issued and combined into the one
				// result.
				success &= this.mCharacEasyBCounters.readFromMachine() 		  &
						  this.mCharacEasyBDamperState.readFromMachine()  	  &
						  this.mCharacEasyBFireSensorState.readFromMachine();
			}
			
			return success;
		}
		
		return false;
	}
	
	/**
	 * disconnect()
	 * 
	 * When user want to disconnect. 
	 */
	public boolean disconnect()
	{
		// Disconnect from the Easy3 device.
		if (!this.mBleInterface.disconnectDevice())
		{
			// If the disconnect fails, dispose() is not attempted and the BLE interface is left
			// allocated.
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not disconnect device");
			return false;
		}
		
		// Release the BLE interface.
		if (!this.mBleInterface.dispose())
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not dispose BLEInterface");
			return false;
		}	
		
		return true;
	}
	
	public String getSDKVersion()
	{
		return SDK_VERSION;
	}
}
