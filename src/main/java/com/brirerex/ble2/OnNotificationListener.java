/*
 * Declares a callback that receives the characteristic carried by a notification.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

public interface OnNotificationListener
{
	public void onNotificationReceived(BluetoothGattCharacteristic characteristic);
}
