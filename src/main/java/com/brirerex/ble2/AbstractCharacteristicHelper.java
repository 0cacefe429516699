/*
 * Wraps one GATT characteristic, named by service and characteristic UUID strings, and turns
 * Android's asynchronous reads and writes into blocking calls. readFromMachine and writeToMachine
 * start a GATT request and then poll a volatile flag that the listener callbacks set once the
 * matching response arrives. Reads and notifications both call the subclass's updateValues.
 * setBleLevel must supply the GATT objects before any read or write can succeed.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Calendar;
import java.util.UUID;

public abstract class AbstractCharacteristicHelper implements OnNotificationListener, OnReadListener, OnWriteListener {
	/**
	 * Static and non-final, so a change affects every instance. The value is in milliseconds, and
	 * the 100 ms polling step means the real wait can overrun it by up to one step.
	 */
	public static int READ_TIMEOUT = 5000; // 5sec timeout
	public static int WRITE_TIMEOUT = 5000; // 5sec timeout
	protected String m_strServiceUUID;
	protected String m_strCharacteristicUUID;
	protected UUID m_serviceUUID;
	protected UUID m_characteristicUUID;
	protected BluetoothGatt m_bluetoothGatt;
	protected BluetoothGattCharacteristic m_gattCharacteristic;
	protected boolean m_useNotifications = false;
	protected boolean m_useReadListener = false;
	protected boolean m_useWriteListener = false;
	protected boolean m_initialized = false;
	/**
	 * Volatile because the callback thread writes these flags while the thread blocked in
	 * readFromMachine or writeToMachine polls them.
	 */
	protected volatile boolean m_readResponseReceived = false;
	protected volatile boolean m_writeResponseReceived = false;
	protected long m_lastReadUpdate = 0;
	protected long m_lastWriteUpdate = 0;

	/**
	 * Parses the UUID strings right away; a malformed string is logged rather than thrown, leaving
	 * isInitialized() false.
	 */
	public AbstractCharacteristicHelper(String strServiceUUID, String strCharacteristicUUID, boolean useNotifications, boolean useReadListener, boolean useWriteListener) {
		m_strServiceUUID = strServiceUUID;
		m_strCharacteristicUUID = strCharacteristicUUID;
		m_useNotifications = useNotifications;
		m_useReadListener = useReadListener;
		m_useWriteListener = useWriteListener;
		initialize();
	}

	/**
	 * If the service UUID parses but the characteristic UUID does not, m_serviceUUID is set while
	 * m_characteristicUUID stays null and m_initialized stays false.
	 */
	private void initialize() {
		try {
			m_serviceUUID = UUID.fromString(m_strServiceUUID);
			m_characteristicUUID = UUID.fromString(m_strCharacteristicUUID);
			m_initialized = true;
		} catch (Exception e) {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "AbstractCharacteristicHelper.initialize():" + e.toString());
		}
	}

	/**
	 * No null check here; readFromMachine and writeToMachine refuse to run while the
	 * characteristic is null.
	 */
	public void setBleLevel(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic) {
		m_bluetoothGatt = bluetoothGatt;
		m_gattCharacteristic = gattCharacteristic;
	}

	public BluetoothGattCharacteristic getBleCharacteristic() {
		return m_gattCharacteristic;
	}

	public UUID getServiceUUID() {
		return m_serviceUUID;
	}

	public UUID getCharacteristicUUID() {
		return m_characteristicUUID;
	}

	public boolean useNotifications() {
		return m_useNotifications;
	}

	/**
	 * Called after the timestamp update and, for reads, before the response flag is set, so
	 * decoded values are ready once readFromMachine returns true.
	 */
	protected abstract void updateValues();

	/**
	 * Returns the value array cached on the characteristic, which may be null before any read.
	 */
	protected byte[] getCharacteristicValues(BluetoothGattCharacteristic charac) {
		return charac.getValue();
	}

	public long getLastReadUpdate() {
		return m_lastReadUpdate;
	}

	public long getLastWriteUpdate() {
		return m_lastWriteUpdate;
	}

	/**
	 * Blocks the caller for up to READ_TIMEOUT. The completion callback must arrive on another
	 * thread for the flag to flip while this one sleeps.
	 */
	public boolean readFromMachine() {
		try {
			if (null == m_gattCharacteristic) {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine(): Trying to readFromMachine() a null characteristic. Please check your initialization results.");
				return false;
			}
			if (false == m_useReadListener) {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():Trying to readFromMachine() a non readable characteristic");
				return false;
			}
			// Cleared before issuing the request so a true left over from an earlier read is not
			// taken as this read's reply.
			m_readResponseReceived = false;
			if (false == m_bluetoothGatt.readCharacteristic(m_gattCharacteristic)) {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine(): characteristic read failed");
				return false;
			}
			// With READ_TIMEOUT at 5000, the loop checks roughly every 100 ms, giving about 50
			// sleeps before giving up.
			long stamp = Calendar.getInstance().getTime().getTime();
			try {
				while ((false == m_readResponseReceived) && ((Calendar.getInstance().getTime().getTime() - stamp) < READ_TIMEOUT)) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():readFromMachine aborded. " + e.toString());
			}
			if (m_readResponseReceived) {
				m_lastReadUpdate = Calendar.getInstance().getTime().getTime();
			} else {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():" + m_characteristicUUID + " readFromMachine failed. No response");
			}
			return m_readResponseReceived;
		} catch (Exception e) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():" + e.toString());
		}
		return false;
	}

	public boolean writeToMachine() {
		if (null == m_gattCharacteristic) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():Trying to writeToMachine() a null characteristic. Please check your initialization results.");
			return false;
		}
		if (false == m_useWriteListener) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():Trying to writeToMachine() a non writable characteristic");
			return false;
		}
		m_writeResponseReceived = false;
		boolean success = false;
		// A characteristic with no value is never sent and is reported as a failed write, so the
		// value must be set beforehand.
		if (null != m_gattCharacteristic.getValue()) {
			success = m_bluetoothGatt.writeCharacteristic(m_gattCharacteristic);
		}
		if (false == success) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine(): characteristic write failed");
			return false;
		}

		try {
			long stamp = Calendar.getInstance().getTime().getTime();
			// Same polling scheme as the read, bounded by WRITE_TIMEOUT.
			while ((false == m_writeResponseReceived) && ((Calendar.getInstance().getTime().getTime() - stamp) < WRITE_TIMEOUT)) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():writeToMachine aborded. " + e.toString());
		}
		if (m_writeResponseReceived) {
			m_lastWriteUpdate = Calendar.getInstance().getTime().getTime();
		} else {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():writeToMachine failed. No response");
		}
		return m_writeResponseReceived;
	}

	// --------------------------------------------------------------------------------------------
	// implements OnReadListener / OnWriteListener

	public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
		// A failed status leaves the flag false, so a waiting readFromMachine runs out its timeout
		// and returns false.
		if (BluetoothGatt.GATT_SUCCESS != status) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onReadCompleted():GATT read failed with status : " + status);
		} else {
			// Reference comparison: only the very object bound through setBleLevel is accepted,
			// not just one with the same UUID.
			if (characteristic == m_gattCharacteristic) {
				m_lastReadUpdate = Calendar.getInstance().getTime().getTime();
				updateValues();
				m_readResponseReceived = true;
			} else {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onReadCompleted() : Received a bad GATT characteristic");
			}
		}
	}

	public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
		if (BluetoothGatt.GATT_SUCCESS != status) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onWriteCompleted(): GATT write failed");
		} else {
			if (characteristic == m_gattCharacteristic) {
				// Write confirmation only releases the waiter; no values are decoded.
				m_writeResponseReceived = true;
			} else {
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onWriteCompleted() : Received a bad GATT characteristic");
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// implements OnNotificationListener

	public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
		// Updates values and the read timestamp but leaves m_readResponseReceived alone, so a
		// notification does not end a pending readFromMachine wait.
		if (characteristic == m_gattCharacteristic) {
			m_lastReadUpdate = Calendar.getInstance().getTime().getTime();
			updateValues();
		} else {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onNotificationReceived() : Received a bad GATT characteristic");
		}
	}

	/**
	 * True only if both UUID strings parsed in the constructor.
	 */
	public boolean isInitialized() {
		return m_initialized;
	}
}
