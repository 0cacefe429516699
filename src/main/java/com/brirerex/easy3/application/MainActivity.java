/*
 * Drives the app from the splash screen to the device screens. After a delayed fade of the splash
 * image, it checks that a Bluetooth adapter exists and is enabled, then asks for coarse location
 * on Android M and above, and only then shows the scanning fragment. The scanning fragment
 * receives a shared scanner and the Easy3 device, and reports a connection back through
 * onDeviceConnected, which pushes the tabs fragment onto the back stack. Two shown-flags keep
 * either fragment from being shown twice, and mBackPressed lets a disconnect tell a user back
 * press apart from a link that dropped.
 */
package com.brirerex.easy3.application;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.L21BLEScanService;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.R;
import com.brirerex.easy3.application.fragments.DeviceScanningFragment;
import com.brirerex.easy3.application.fragments.DeviceTabsFragment;
import com.brirerex.easy3.device.Easy3Device;

/**
 * Hears about connection changes from the device's BLE interface and about a chosen device from
 * the scanning fragment, and both callbacks change which fragment fills the container.
 */
public class MainActivity extends AppCompatActivity implements BLEInterface.DeviceConnectionListener, DeviceScanningFragment.OnFragmentInteractionListener
{
 	// variables for bluetooth handling
	private Easy3Device 		mEasy					= null;
	/**
	 * Created on the first initScanFragment only and reused for every later scanning fragment, so
	 * one scanner serves the whole activity.
	 */
	private L21BLEScanService 		mScanner			= null;
	private BluetoothManager 	mBluetoothManager	= null;
	
	// request codes
	private static final int REQUEST_ENABLE_BT = 10;
	/**
	 * These codes only need to differ from each other, since onActivityResult and
	 * onRequestPermissionsResult match on them.
	 */
	private static final int REQUEST_COARSE_LOCATION = 11;

	// variable used for different behaviors when back button is pressed
	private boolean mBackPressed = false;

	/**
	 * Set as a pair, one true and one false, by initScanFragment and showTabsFragment, and read by
	 * the show methods to refuse a second show.
	 */
	private boolean mDeviceScanningFragmentShown	= false;
	private boolean mDeviceTabsFragmentShown		= false;
	/**
	 * Kept so initScanFragment can hand the scanner again to the same scanning fragment instance
	 * when it returns from the back stack.
	 */
	private DeviceScanningFragment mFragmentDeviceScanning = null;
	private DeviceTabsFragment mFragmentDeviceTabs = null;

	// element for splash screen
	private ImageView splashImageView;
	/**
	 * Made visible only once the splash fade ends, right before the Bluetooth checks run.
	 */
	private FrameLayout fragmentContainer;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		splashImageView = findViewById(R.id.splashImageView);
		fragmentContainer = findViewById(R.id.fragment_container);

		// initialize device object
		mEasy = new Easy3Device(this);
		// If initialization fails, setup stops here: no connection listener is added and no splash
		// timer is posted, so the splash image stays on screen.
		if(!mEasy.initialize(this)) {
			Toast.makeText(this, "Could not initialize Easy3 device", Toast.LENGTH_LONG).show();
			return;
		}
		// Registers this activity so connectionChanged is called when the device connects or
		// disconnects.
		mEasy.getBLEInterface().addDeviceConnectionListener(this);

		// after one second the splash screen fades out, then the BLE stack is checked
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fade starts 1000 ms after onCreate and lasts 500 ms, so the Bluetooth checks
				// run about 1.5 s after start and no system dialog appears over the splash.
				splashImageView.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						fragmentContainer.setVisibility(View.VISIBLE);

						// check access to BLE stack
						checkBluetoothActivation();
					}
				});
			};
		}, 1000);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// A scan still running is interrupted before the device is disconnected.
		if(mScanner != null && mScanner.isScanning()) {
			mScanner.interruptScanDevices();
		}

		// A failed disconnect only shows a toast, and destruction still goes on.
		if(!mEasy.disconnect()) {
			Toast.makeText(this, "Could not disconnect Easy3 device", Toast.LENGTH_LONG).show();
		}

		super.onDestroy();
	}

	private void 	checkBluetoothActivation()
	{
		// get a reference to the Bluetooth manager
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		// Ensures Bluetooth is available on the device and it is enabled. If not,
		// displays a dialog requesting user permission to enable Bluetooth.
		if (bluetoothManager.getAdapter() == null) {
			// Without an adapter the activity finishes, and none of the later checks run.
			Toast.makeText(this, "BLE Not supported", Toast.LENGTH_SHORT).show();
			finish();
		} else if(!bluetoothManager.getAdapter().isEnabled() ) {
			// The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT, which goes on
			// to the location check only on acceptance.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			checkLocationActivation();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only acceptance moves on, to the location check; if Bluetooth is refused, no fragment is
		// shown.
		if( requestCode == REQUEST_ENABLE_BT  &&  resultCode == RESULT_OK ) {
			checkLocationActivation();
		}
	}


	private void 	checkLocationActivation()
	{
		// Runtime permissions exist only from Android M on; older versions grant the permission at
		// install, so they show the scanning fragment directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When the permission is missing, the answer comes back in onRequestPermissionsResult
			// with REQUEST_COARSE_LOCATION.
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {

				// Android M Permission check
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
			} else {
				showScanFragment();
			}
		} else {
			showScanFragment();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		// Only the location request is handled, and any other request code is ignored.
		switch (requestCode) {
			case REQUEST_COARSE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// show scanner
					showScanFragment();
				} else {
					// A refusal or a cancelled request ends the activity, so scanning is never
					// started without the permission.
					finish();
				}
				return;
			}
		}
	}



	/**
	 * 	Interface methods
	 * */
	public void 		connectionChanged(BluetoothDevice connectedDevice, final boolean isConnected)
	{
		// UI work is posted with runOnUiThread, so this callback can be called from any thread.
		if(!isConnected) {

			// pop back scan fragment
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A disconnect caused by a back press gets a short toast, and any other
					// disconnect gets a long one.
					Toast.makeText(MainActivity.this, "Device disconnected!", (mBackPressed == true) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
				}
			});

			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.connectionChanged(): disconnected !");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After a back press, the back stack was already popped and onBackPressed
					// re-inits the scanner itself, so this path only handles a link that dropped
					// on its own.
					if (mBackPressed == false) {
						Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.connectionChanged(): disconnected, was not a back pressed -> manually pop back...");
						// Pops the tabs fragment to bring the scanning fragment back; if the back
						// stack is empty, the pop does nothing and only the re-init runs.
						getSupportFragmentManager().popBackStack();
						// Resets the flags and hands the scanner to the scanning fragment again.
						initScanFragment();
					}
				}
			});

		} else {
			// communication started
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "Device connected !", Toast.LENGTH_SHORT).show();
				}
			});
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.connectionChanged(): connected  !");
		}
	}
	

	private void 		showScanFragment()
	{
		// Returns early when the scanning fragment is already marked shown, so repeated calls
		// through the Bluetooth and permission paths create no second fragment.
		if(mDeviceScanningFragmentShown) {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.showScanFragment() cancelled !");
			return;
		}
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.showScanFragment() !");

		// create new fragment
		mFragmentDeviceScanning = DeviceScanningFragment.newInstance();

		// replace fragment instance in activity
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragmentDeviceScanning).commit();

		// send interface BLE object(s) pointer(s) to fragment
		initScanFragment();
	}


	private void		initScanFragment()
	{
		// Called both for a newly created scanning fragment and for one restored from the back
		// stack, so it must not assume a fresh fragment.
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.initScanFragment()");

		// mark flags
		mDeviceTabsFragmentShown		= false;
		mDeviceScanningFragmentShown	= true;

		// scanner object is created here !
		if(mScanner == null) {
			// Only the first call builds the scanner, and later calls reuse it with the adapter it
			// was initialized with.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mScanner = new L21BLEScanService();
			mScanner.init(mBluetoothManager.getAdapter());
		}

		// set scanner instance to fragment
		mFragmentDeviceScanning.setScanner(mScanner, mEasy);
	}


	

	private void 	showTabsFragment()
	{
		// Returns early when the tabs fragment is already marked shown, so a repeated
		// onDeviceConnected pushes no duplicate back-stack entry.
		if(mDeviceTabsFragmentShown) {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.showTabsFragment() cancelled !");
			return;
		}
		// The transaction below is added to the back stack under the name tabs, so a back press or
		// popBackStack restores the scanning fragment it replaces.
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.showTabsFragment() !");

		// instanciate fragment
		mFragmentDeviceTabs = DeviceTabsFragment.newInstance();
		
		// replace fragment instance in activity
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragmentDeviceTabs).addToBackStack("tabs").commit();

		// mark flags
		mDeviceTabsFragmentShown		= true;
		mDeviceScanningFragmentShown	= false;

		// update pointers
		mFragmentDeviceTabs.setDevice(mEasy);
	}


	/**
	 * 	OnFragmentInteractionListener interface methods
	 * */
	public void 		onDeviceConnected(Easy3Device easyDevice)
	{
		// override device reference
		mEasy = easyDevice;
		
		// show tabs
		showTabsFragment();
	}


	/**
	 * 	Override methods
	 * */
	@Override
	public void onBackPressed () {
		// The superclass call pops the tabs fragment when it is on the back stack, or closes the
		// activity when the scanning fragment is the only screen.
		super.onBackPressed();

		// Set before the disconnect below, so that a connectionChanged caused by it leaves the
		// fragment switch to this method.
		mBackPressed = true;
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity.onBackPressed() !");
		if(mDeviceTabsFragmentShown) {
			// Only a connected device is disconnected; the re-init below is scheduled either way.
			if(mEasy.isConnected()) {
				mEasy.disconnect();
			}
			// re-init the scanner fragment once the tabs fragment is popped
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "MainActivity re-init scanner fragment !");
					MainActivity.this.initScanFragment();
					// Cleared only after the re-init, 500 ms later, so a disconnect reported
					// within that window is still treated as a back press.
					MainActivity.this.mBackPressed = false;
				}
			}, 500);

		} else {
			// A back press from the scanning fragment needs no re-init, so the flag is cleared at
			// once.
			mBackPressed = false;
		}
	}


}
