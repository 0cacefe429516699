/*
 * Declares a callback that reports a finished read with its characteristic, descriptor and status.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface OnReadListener
{
	public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}
