package com.brirerex.ble2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This services manage the scan of the BLE devices when the phone uses 
 * the API 21
 *
 */
@TargetApi(21)
public class L21BLEScanService
{
	//Scan waiting period
	public static final int SCAN_PERIOD = 10000;
	
	//Scan states values
	public static final int SCAN_STATE_IDLE = 0;
	public static final int SCAN_STATE_SCANNING = 1;

	//Adapter of the phone
	private BluetoothAdapter m_bleAdptr=null;
	
	//Device scan callback for the API
	private ScanCallback m_bleScanCallback=null;
	
	//Device discovered listener
	private DeviceDiscoveryListener m_deviceDiscoveryListener;
	
	//Handler to stop the scan devices
	private Handler m_stopScanHandler = null;
	
	//Runnable to stop scan devices
	private final Runnable m_stopScanRunnable = new Runnable()
	{
		// Runs only on timeout. It reports onScanStopped, while a user stop reports
		// onScanInterrupted.
		public void run()
		{
			endScanDevices();
			if(m_deviceDiscoveryListener != null)
				m_deviceDiscoveryListener.onScanStopped();
		}
	};
	
	//Instance of the binder
	private final IBinder m_binder = new BLEScanBinder();
	
	/**
	 * Binder giving access to the service
	 */
	public class BLEScanBinder extends Binder
	{ 
		/**
		 * Designed to allow connection from the Activity
		 */
		public L21BLEScanService getService()
		{
			// Gives a binder holder this exact instance.
			return L21BLEScanService.this;
		}
	}
	
	//Current state of the service
	private int m_state = SCAN_STATE_IDLE;
	
	//Device discovered
	private ArrayList<BluetoothDevice> m_bleDevices = new ArrayList<>();
	
	/**
	 * Constructor
	 */
	public L21BLEScanService()
	{
		super();
		
		// A Handler built without a Looper uses the constructing thread's Looper. Construct this
		// object on a thread that has one; the timeout then runs there.
		m_stopScanHandler = new Handler();
		
		m_bleScanCallback = new ScanCallback()
		{
			public void onScanResult(int callbackType, ScanResult result)
			{
				BluetoothDevice device = result.getDevice();
				int rssi = result.getRssi();
				// Repeated advertisements from a device already in the list still reach the
				// listener each time, with fresh RSSI and data.
				byte[] data = result.getScanRecord().getBytes();
				
				Tracer.getInstance().addLog(Tracer.TraceType.INFO,"Scan result device discovered : "+device.getAddress());
				
				//Add to the list
				if (!m_bleDevices.contains(device))
					m_bleDevices.add(device);
				
				//Notify parent
				if (m_deviceDiscoveryListener != null)
					m_deviceDiscoveryListener.onDeviceDiscovered(device, rssi, data);
			}
			
			/**
			 * Error detected during the scan
			 */
			public void onScanFailed(int errorCode)
			{
				switch(errorCode)
				{
					case SCAN_FAILED_ALREADY_STARTED:
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Scan already started");
						break;
					case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"App cannot register. Scan failed");
						break;
					case SCAN_FAILED_FEATURE_UNSUPPORTED:
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Power optimized scan not supported");
						break;
					case SCAN_FAILED_INTERNAL_ERROR:
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Scan failed with internal error");
						break;
					default:
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Unknown scan error");
						break;
				}
				
				//Change the state
				m_state = SCAN_STATE_IDLE;
				// The failed scan's timeout must not stop a later scan
				m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
				
				//Notify parent
				if (m_deviceDiscoveryListener != null)
					m_deviceDiscoveryListener.onScanStopped();
			}
		};
		
		m_deviceDiscoveryListener = null;
	}
	
	/**
	 * Allows to init the service with
	 * the Bluetooth adapter of the phone
	 */
	public void init(BluetoothAdapter adptr)
	{
		m_bleAdptr = adptr;
	}
	
	/**
	 * Scan the devices
	 */
	public void scanDevices(UUID[] uuidsFilter, long timeoutMs)
	{
		// A second call while scanning is ignored, including its filters and timeout.
		if(m_state == SCAN_STATE_SCANNING)
			return;
		
		//Change the state
		m_state = SCAN_STATE_SCANNING;
			
		//Reset the discovered devices
		m_bleDevices.clear();
		
		//Notify parent
		if (m_deviceDiscoveryListener != null)
			m_deviceDiscoveryListener.onScanStarted();
		
		//Start the scan
		BluetoothLeScanner scanner=m_bleAdptr.getBluetoothLeScanner();
		// init must have been called first, or m_bleAdptr is null.
		ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		// With no filters the scan reports every device. With several, a result matches any one of
		// them.
		if(uuidsFilter != null && uuidsFilter.length>0)
		{
			for(UUID id:uuidsFilter)
			{
				ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(id)).build();
		        scanFilters.add(filter);
			}
		}
		// With timeoutMs <= 0 the scan runs until interruptScanDevices or a failure.
		scanner.startScan(scanFilters, scanSettings, m_bleScanCallback);
        //Scan duration if specified
        if (timeoutMs > 0)
        	m_stopScanHandler.postDelayed(m_stopScanRunnable, timeoutMs);
	}
	
	/**
	 * End scan devices (timeout or by the user)
	 */
	private void endScanDevices()
	{
		// Removing the pending timeout first stops a manual stop from also firing onScanStopped
		// later.
		m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
		BluetoothLeScanner scanner=m_bleAdptr.getBluetoothLeScanner();
		scanner.stopScan(m_bleScanCallback);
		
        //Change state
        m_state = SCAN_STATE_IDLE;
	}
	
	/**
	 * Interrupt the scan
	 */
	public void interruptScanDevices()
	{
		endScanDevices();
		
		//Notify parent
		if(m_deviceDiscoveryListener != null)
			m_deviceDiscoveryListener.onScanInterrupted();
	}
	
	/**
	 * Know the scan state
	 */
	public boolean isScanning()
	{
		return m_state==SCAN_STATE_SCANNING;
	}
	
	/**
	 * Get the device scanned
	 */
	public ArrayList<BluetoothDevice> getBleDevices()
	{
		// This is the live list, and it is cleared when the next scan starts.
		return m_bleDevices;
	}
	
	/**
	 * Set the device discovery listener to receive discovery information
	 */
	public void setDeviceDiscoveryListener(DeviceDiscoveryListener listener)
	{
		m_deviceDiscoveryListener = listener;
	}
	
	/**
	 * Declare the callback for device discovery
	 *
	 */
	public interface DeviceDiscoveryListener
	{
		/**
		 * Scan started for devices
		 */
		void onScanStarted();
		
		/**
		 * Notify when a device is discovered
		 */
		void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord);
		
		/**
		 * Scan stopped for devices, after scan period elapsed or on scan failure
		 */
		void onScanStopped();
		
		/**
		 * Scan interrupted by the user
		 */
		void onScanInterrupted();
	}
}
