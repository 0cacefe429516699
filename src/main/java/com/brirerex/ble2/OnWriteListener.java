/*
 * Declares a callback that reports a finished write with its characteristic, descriptor and
 * status.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface OnWriteListener
{
	public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}
