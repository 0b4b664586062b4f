/*
 * Hosts the game's GL view in a full-screen landscape activity and forwards lifecycle changes,
 * touches, keys and accelerometer readings to native code through SegaLibBridge. onCreate detects
 * the locale, creates the view, measures the display and decides whether the O and X buttons are
 * swapped. onResume registers the Bluetooth discovery receiver and onPause unregisters it, so the
 * two calls must stay paired. Bluetooth enable and discoverable requests started here come back
 * through onActivityResult and are passed on to BluetoothUtil.
 */
package jp.co.calvotor.psc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import jp.co.calvotor.ari.LogMes;

public class VTCActivity extends Activity implements SensorEventListener {
	private boolean mIsLandscape;
	/**
	 * Difference between the longer and shorter display side. In portrait it is added to touch y
	 * values, so a 720x1280 display shifts y by 560.
	 */
	private int mScreenSubLength;
	private DeviceDiscoveryHandler mDeviceDiscoveryHandler;
	/**
	 * Circle character that some keyboards show on the D-pad center key.
	 */
	private final char DEFAULT_O_BUTTON_LABEL = '\u25cb';
	private boolean mIsSwapXOKey;
	private DefaultGLView mView;
	private KeyguardManager mKeyguardManager;
	private boolean mIsScreenLocked;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		LogMes.i("SEGADEBUG", "Begin onCreate.");

		super.onCreate(savedInstanceState);

		// check screen orientation
		int ori = getResources().getConfiguration().orientation;
		LogMes.i("SEGADEBUG",
				"rendtest java orientation:"
						+ ((ori == Configuration.ORIENTATION_UNDEFINED) ? "undef"
								: ((ori == Configuration.ORIENTATION_PORTRAIT) ? "portrait"
										: (ori == Configuration.ORIENTATION_LANDSCAPE) ? "landscape"
												: "square")));

		// Landscape is requested again in onResume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs before the GL view is created, so the language code is sent to native code first.
		SegaLibBridge.detectLocale();

		WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		String packageName=this.getPackageName();
		mView=new DefaultGLView(getApplication(),display.getWidth(),display.getHeight(),packageName);
		setContentView(mView);

		// A 1280x720 display gives mIsLandscape true and mScreenSubLength 560.
		mIsLandscape = display.getWidth()>display.getHeight();
		if(mIsLandscape) {
			mScreenSubLength = display.getWidth()-display.getHeight();
		} else {
			mScreenSubLength = display.getHeight()-display.getWidth();
		}

		LogMes.i("SEGADEBUG", "rendtest java screen " + display.getWidth() + "," + display.getHeight() + " sub:" + mScreenSubLength + " landFlag:" + mIsLandscape);

		jp.co.calvotor.ari.Util.initMainActivity(this);
		
		mDeviceDiscoveryHandler = new DeviceDiscoveryHandler();

		// swap the O/X buttons when the center key is labelled with a circle
		int[] ids = InputDevice.getDeviceIds();
		mIsSwapXOKey = false;
		// Stops at the first input device whose key map labels DPAD_CENTER with the circle; a null
		// id array leaves swapping off.
		for (int i=0 ; ids != null && i<ids.length ; i++) {
			KeyCharacterMap kcm = KeyCharacterMap.load(ids[i]);
			if (null != kcm && DEFAULT_O_BUTTON_LABEL == kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER)) {
				mIsSwapXOKey = true;
				break;
			}
		}
		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mIsScreenLocked = false;

		BluetoothUtil.setVT4(this);

		LogMes.i("SEGADEBUG", "End onCreate.");
	}

	@Override
	protected void onStart(){
		super.onStart();
		Util.setActivity(VTCActivity.this);
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
		
		// Pairs with registerFor in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(mDeviceDiscoveryHandler);
		// Sends ACTION_UP for pointer ids 0 through 4 at (0,0), so native code does not keep those
		// touches held while the activity is paused.
		for(int i=0; i<5; i++) {
			SegaLibBridge.updateTouchEventFromJava(0, 0, i,KeyEvent.ACTION_UP);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogMes.i("SEGADEBUG", "onResume callback.");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mView.onResume();

		mDeviceDiscoveryHandler.registerFor(this);
		// Sound resumes only when the keyguard is not restricting input.
		mIsScreenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
		if(!mIsScreenLocked) {
			SegaLibBridge.resumeSound();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		LogMes.i("SEGADEBUG", "onFocusChanged.");

		super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
			SegaLibBridge.resumeSound();
		}
		// Losing focus pauses the game, and regaining it resumes only the sound.
		if(!hasFocus) {
			SegaLibBridge.pauseGame();
		}
		
		mIsScreenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Static, so the value set in onActivityResult outlives this activity instance.
	 */
	private static boolean mIsDataOK = false;


	@Override
	protected void onDestroy() {
		mView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		switch(sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Passes the raw x, y and z accelerometer values unchanged.
			SegaLibBridge.setAccelerometerValue(event.values[0], event.values[1], event.values[2]);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int act = event.getAction();
		int actionType = act & MotionEvent.ACTION_MASK;
		// For POINTER_DOWN and POINTER_UP, the action's upper bits give which pointer changed; for
		// example, a second finger down gives index 1. For other actions the index is 0.
		int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & act)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int x = (int)event.getX(pointerIndex);
		int y = (int)event.getY(pointerIndex);
		if(mIsLandscape == false){
			y += mScreenSubLength;
		}
		int pointerId = event.getPointerId(pointerIndex);
		boolean isProcessed = false;
		
		switch (actionType) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			isProcessed = true;
			SegaLibBridge.updateTouchEventFromJava(x, y, pointerId, KeyEvent.ACTION_DOWN);
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE event carries every active pointer, so each one is reported, with
			// KeyEvent.ACTION_MULTIPLE as the move code, replacing the index-0 coordinates read
			// above.
			for(int i=0; i<event.getPointerCount(); i++){
				x = (int)event.getX(i);
				y = (int)event.getY(i);
				if(mIsLandscape == false){
					y += mScreenSubLength;
				}
				pointerId = event.getPointerId(i);
				SegaLibBridge.updateTouchEventFromJava(x, y, pointerId, KeyEvent.ACTION_MULTIPLE);
			}
			isProcessed = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			isProcessed = true;
			// Reports the lifted pointer's id and coordinates, taken from the action's pointer
			// index.
			SegaLibBridge.updateTouchEventFromJava(x, y, pointerId, KeyEvent.ACTION_UP);
			break;
		default:
			break;
		}
		// Other action types, such as ACTION_CANCEL, go to the default handler.
		if(!isProcessed) {
			isProcessed = super.onTouchEvent(event);
		}

		return isProcessed;
	}

	/**
	 * Alt+BACK becomes BUTTON_B and DPAD_CENTER becomes BUTTON_A, and then A and B are swapped
	 * when mIsSwapXOKey is set. On a device with a circle label, DPAD_CENTER ends up as BUTTON_B.
	 */
	private int adjustKeyCode(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && event.isAltPressed()) {
			keyCode = KeyEvent.KEYCODE_BUTTON_B;
		} else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
			keyCode = KeyEvent.KEYCODE_BUTTON_A;
		}
		
		if (mIsSwapXOKey) {
			if (KeyEvent.KEYCODE_BUTTON_A == keyCode) {	
				keyCode = KeyEvent.KEYCODE_BUTTON_B;
			} else if (KeyEvent.KEYCODE_BUTTON_B == keyCode ) {
				keyCode = KeyEvent.KEYCODE_BUTTON_A;
			}
		}
		return keyCode;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int eventId=event.getAction();
		// Returning true consumes every key, including BACK and the volume keys, so the system's
		// own handling does not run; this is why onKeyUp changes the volume itself.
		SegaLibBridge.updateKeyEventFromJava(adjustKeyCode(keyCode, event),eventId);

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int eventId=event.getAction();
		int adjustKeyCode = adjustKeyCode(keyCode, event);
		SegaLibBridge.updateKeyEventFromJava(adjustKeyCode,eventId);
		// Volume button
		if (adjustKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Moves the music stream one step down, clamped at 0, or one step up, clamped at its
			// maximum; FLAG_SHOW_UI shows the system volume slider.
			int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
			if (vol < 0) {
				vol = 0;
			}
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.FLAG_SHOW_UI);
		} else if (adjustKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (vol > max) {
				vol = max;
			}
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
	
	/**
	 * Java rejects duplicate case labels, so this must differ from the BluetoothUtil request codes
	 * used in the same switch.
	 */
	private static final int RC_DM = 101;

	public void usageEnableBluetooth() {
		Intent enableBt = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result comes back in onActivityResult under REQUEST_ENABLE.
		startActivityForResult(enableBt, BluetoothUtil.REQUEST_ENABLE);
	}

	public void usageEnableDiscoverable() {
		Intent discoverable = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverable
				.putExtra(
						BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
						BluetoothUtil.DURATION);
		startActivityForResult(discoverable, BluetoothUtil.REQUEST_DISCOVERABLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		LogMes.i("SEGADEBUG", "onActivityResult");
		switch (requestCode) {
		case RC_DM:
			LogMes.i("SEGADEBUG", "got result from dm");
			boolean ifDMSucceeded = (resultCode == Activity.RESULT_CANCELED);
			if (ifDMSucceeded == true) {
				mIsDataOK = true;
			}
			break;
		case BluetoothUtil.REQUEST_ENABLE:
			boolean ifActivationSucceeded = (resultCode == Activity.RESULT_OK);
			if (ifActivationSucceeded) {
				BluetoothUtil.onEnabled();
			} else {
				BluetoothUtil.onDenied();
			}
			break;
		case BluetoothUtil.REQUEST_DISCOVERABLE:
			// A discoverable request returns the granted duration as its result code, not
			// RESULT_OK, so any result other than RESULT_CANCELED counts as granted.
			boolean ifMadeDiscoverable = (resultCode != Activity.RESULT_CANCELED);
			if (ifMadeDiscoverable == false) {
				BluetoothUtil.onDeniedDiscoverable();
			}
			LogMes.i("SEGADEBUG", "device is discoverable");
			break;
		}
	}

	/**
	 * Receives Bluetooth discovery broadcasts: found devices that have a name, and devices whose
	 * name changes, are passed to BluetoothUtil.addDevice, and the end of discovery triggers
	 * BluetoothUtil.startConnecting.
	 */
	private final class DeviceDiscoveryHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogMes.i("SEGADEBUG", "onReceive");
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				LogMes.i("SEGADEBUG", "action found");

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A device found without a name is skipped here, but it can still be added later
				// through ACTION_NAME_CHANGED.
				if (!isNameRetreived(device)) {
					LogMes.i("SEGADEBUG", "can't retreive name");
				} else {
					BluetoothUtil.addDevice(device);
				}
			} else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
				LogMes.i("SEGADEBUG", "action name changed");
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothUtil.addDevice(device);
			} else if (action
					.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				LogMes.i("SEGADEBUG", "discovery started");
			} else if (action
					.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				BluetoothUtil.startConnecting();
				LogMes.i("SEGADEBUG", "discovery finished");
			}
		}

		@SuppressWarnings("unused")
		private boolean isDeviceBonded(BluetoothDevice device) {
			return device.getBondState() == BluetoothDevice.BOND_BONDED;
		}

		private boolean isNameRetreived(BluetoothDevice device) {
			return device.getName() != null;
		}

		/**
		 * Called on every onResume and undone in onPause; registration is limited to the four
		 * discovery actions below.
		 */
		public void registerFor(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(this, filter);
		}
	}
}
