/*
 * Tests for VTCActivity, the game screen: what it hands the engine, read back through Engine from
 * "VT4" log lines. They cover locale, startup size and path, touches, keys and volume, the
 * accelerometer, the lifecycle and analytics, and Bluetooth prompts and broadcasts. They also
 * check the screen's GL config choice against a hand-written EGL with two configs. GL, EGL and
 * MotionEvent inputs are built here, and private fields are reached by reflection.
 */
package jp.co.calvotor.psc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VTCActivityTest {
	/**
	 * getDeclaredField looks only at the object's runtime class, not its superclasses.
	 */
	private static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static ActivityController<VTCActivity> build() {
		return Robolectric.buildActivity(VTCActivity.class).setup();
	}

	/**
	 * containsAll ignores order and extra calls; on failure the message lists every call made.
	 */
	private static void assertCalled(String... calls) {
		assertTrue(Engine.calls().toString(), Engine.calls().containsAll(Arrays.asList(calls)));
	}

	/** A GL10 that only answers glGetString, with the given vendor and renderer. */
	private static GL10 gl(String vendor, String renderer) {
		// Any other GL method gets null, so one with a primitive result would throw when the proxy
		// returns.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getName().equals("glGetString")
						? ((Integer) args[0] == GL10.GL_VENDOR ? vendor : renderer) : null);
	}

	/**
	 * The host's part, which Robolectric leaves out: an EGL with two configs, 8-8-8 colour with
	 * depth 24 and 5-6-5 colour with depth 16. EGL10 can't be proxied here: its class init needs
	 * the native EGL library.
	 */
	static final class TwoConfigEgl implements EGL10 {
		/**
		 * The configs are empty markers that are told apart only by identity.
		 */
		final EGLConfig rgb888 = new EGLConfig() {}, rgb565 = new EGLConfig() {};

		public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] configs, int size, int[] count) {
			// A value above 16 at index 9 of the requested attributes yields only the 8-8-8
			// config; otherwise both configs come back. With null configs only the count is filled
			// in.
			EGLConfig[] found = attributes[9] > 16 ? new EGLConfig[] {rgb888} : new EGLConfig[] {rgb888, rgb565};
			if (configs != null) {
				System.arraycopy(found, 0, configs, 0, found.length);
			}
			count[0] = found.length;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			// Answers red, green, blue and depth from the config's table, and 0 for any other
			// attribute.
			int[] sizes = config == rgb888 ? new int[] {8, 8, 8, 24} : new int[] {5, 6, 5, 16};
			value[0] = attribute == EGL_RED_SIZE ? sizes[0] : attribute == EGL_GREEN_SIZE ? sizes[1]
					: attribute == EGL_BLUE_SIZE ? sizes[2] : attribute == EGL_DEPTH_SIZE ? sizes[3] : 0;
			return true;
		}

		// The rest is not used in choosing a config.
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] count) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int which) { return null; }
		public EGLDisplay eglGetDisplay(Object display) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object target) { return false; }
	}

	@Test
	public void createHandsLocaleSizeAndPathToTheEngine() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<VTCActivity> c = build();
		VTCActivity a = c.get();
		// Four calls are expected for three locales: the first comes from creating the activity,
		// then one per detectLocale.
		Locale[] locales = {Locale.UK, Locale.JAPAN, new Locale("zh", "SG")};
		for (Locale locale : locales) {
			Locale.setDefault(locale);
			SegaLibBridge.detectLocale();
		}
		assertEquals("[localeFromJava(0), localeFromJava(11), localeFromJava(1), localeFromJava(12)]",
				Engine.calls("locale"));

		ViewGroup content = a.findViewById(android.R.id.content);
		DefaultGLView view = (DefaultGLView) content.getChildAt(0);
		// The main activity known to the ari Util holds a RelativeLayout after the GL view.
		ViewGroup first = jp.co.calvotor.ari.Util.getMainActivity().findViewById(android.R.id.content);
		assertTrue(first.getChildAt(1) instanceof RelativeLayout);
		assertEquals(BluetoothAdapter.getDefaultAdapter().getAddress(), BluetoothUtil.getMyAddress());

		TwoConfigEgl egl = new TwoConfigEgl();
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		// Offered both configs, the chooser must return the 5-6-5 one.
		assertSame(egl.rgb565, chooser.chooseConfig(egl, null));

		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(view, "mRenderer").get(view);
		// Startup gets the display's width and height and the obb path with a trailing slash. This
		// renderer string brings no setAndroidType call, while the one after a pause brings
		// setAndroidType(1) with the restore callback.
		renderer.onSurfaceCreated(gl("Qualcomm", "Adreno (TM) 200"), null);
		int w = a.getWindowManager().getDefaultDisplay().getWidth();
		int h = a.getWindowManager().getDefaultDisplay().getHeight();
		String path = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/jp.co.calvotor.psc/";
		assertCalled("startup(" + w + ", " + h + ", " + path + ")");
		assertEquals("[]", Engine.calls("setAndroidType"));
		c.pause();
		assertTrue(Engine.awaits("onLostCallback()"));
		renderer.onSurfaceCreated(gl("Qualcomm", "Adreno (TM) 205"), null);
		assertCalled("onRestoreCallback()", "setAndroidType(1)");
	}

	private static MotionEvent touch(int action, float... xy) {
		// Pointer ids run from 0 to n - 1, each taken from one x, y pair.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineShiftedOnlyWhenMeasuredInPortrait() {
		VTCActivity a = build().get();
		a.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 30, 40));
		// The pointer index 1 goes in the action's index bits, so the second pointer is the one
		// lifted.
		a.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 30, 40));
		a.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		// Portrait moves y down by 150 (20 becomes 170) and leaves x alone. A move reports every
		// pointer, and the pointer-up reports the lifted one twice.
		assertEquals("[updateTouchEventFromJava(10, 170, 0, 0), updateTouchEventFromJava(11, 171, 0, 2), "
				+ "updateTouchEventFromJava(30, 190, 1, 2), updateTouchEventFromJava(30, 190, 1, 1), "
				+ "updateTouchEventFromJava(12, 172, 0, 1)]",
				Engine.calls("updateTouch"));
		RuntimeEnvironment.setQualifiers("+land");
		build().get().onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// In landscape y passes through unchanged.
		assertCalled("updateTouchEventFromJava(10, 20, 0, 0)");
	}

	@Test
	public void keysAreMappedAndVolumeStepsWithinRange() throws Exception {
		VTCActivity a = build().get();
		// With Alt held, Back reports the code that the centre key reports once mIsSwapXOKey is
		// set.
		a.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON));
		a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		field(a, "mIsSwapXOKey").setBoolean(a, true);
		a.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals("[updateKeyEventFromJava(97, 0), updateKeyEventFromJava(96, 0), updateKeyEventFromJava(97, 1)]",
				Engine.calls("updateKey"));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Each volume key moves the music stream one step, kept within 0 to max. Up at max stays
		// at max, down at 0 stays at 0, and from 0 up gives 1.
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void accelerometerValuesReachTheEngineWhileEnabled() {
		VTCActivity a = build().get();
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		// Enabling registers the activity as the accelerometer listener, so the sent values reach
		// the engine; disabling unregisters it.
		BluetoothUtil.enableAccelerometor();
		assertTrue(shadowOf(sm).hasListener(a, accelerometer));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1.5f, -2f, 9.75f}).setTimestamp(1).build());
		assertCalled("setAccelerometerValue(1.5, -2, 9.75)");
		BluetoothUtil.disableAccelerometor();
		assertFalse(shadowOf(sm).hasListener(a));
	}

	@Test
	public void lifecycleReachesTheEngineAndTheAnalytics() throws Exception {
		ActivityController<VTCActivity> c = build();
		// Creating the screen resumes sound and starts an analytics session.
		assertCalled("resumeSound()");
		assertEquals("onStartSession VTCActivity YOUR_FLURRY_API_KEY", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		c.pause();
		assertTrue(Engine.awaits("onLostCallback()"));
		// Pausing sends a release for each touch id from 0 to 4.
		for (int id = 0; id < 5; id++) {
			assertCalled("updateTouchEventFromJava(0, 0, " + id + ", 1)");
		}
		// The log is cleared so that only calls after the resume are checked.
		ShadowLog.clear();
		KeyguardManager keyguard = (KeyguardManager) c.get().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		// In restricted input mode resume leaves sound paused. Losing focus then pauses the game,
		// and regaining it resumes sound.
		c.resume();
		assertFalse(Engine.calls().contains("resumeSound()"));
		c.get().onWindowFocusChanged(false);
		c.get().onWindowFocusChanged(true);
		assertEquals("[pauseGame(), resumeSound()]", Engine.calls().toString());
		c.pause().stop();
		assertEquals("onEndSession VTCActivity", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		c.destroy();
		// The shutdown call comes from another thread, so it is awaited.
		assertTrue(Engine.awaits("shutdown()"));
	}

	@Test
	public void bluetoothPromptResultsReachTheEngine() {
		VTCActivity a = build().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// A cancelled prompt reports denial, and OK reports enabled and leaves the state
		// DEVICE_ENABLE.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			BluetoothUtil.ensureEnabled();
			Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
			shadowOf(a).receiveResult(request, result, null);
		}
		assertCalled("deniedBluetoothCallback()", "enabledBluetoothCallback()");
		assertEquals(BluetoothUtil.DEVICE_ENABLE, BluetoothUtil.getState());
		// Android answers a discoverable request with the granted duration in seconds as the
		// result code. 120 must bring no denial, while a cancel brings exactly one.
		for (int result : new int[] {120, Activity.RESULT_CANCELED}) {
			BluetoothUtil.ensureDiscoverable();
			Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
			shadowOf(a).receiveResult(request, result, null);
			assertEquals(result == 120 ? 0 : 1, Collections.frequency(Engine.calls(), "deniedDiscoverableCallback()"));
		}
	}

	/**
	 * Idles so the screen's receiver handles the broadcast before the caller checks.
	 */
	private static void broadcast(Context context, String action, BluetoothDevice device) {
		context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void discoveryQueuesNamedDevicesAndConnectsWhenFinished() throws Exception {
		VTCActivity a = build().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(named).setName("Peer");
		BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		broadcast(a, BluetoothDevice.ACTION_FOUND, named);
		broadcast(a, BluetoothDevice.ACTION_FOUND, unnamed);
		// Only a device with a name is reported, and the unnamed one is skipped.
		assertEquals("[foundHostCallback(Peer, 00:11:22:33:44:55)]",
				Engine.calls("found"));
		shadowOf(unnamed).setName("Late");
		// A name-change broadcast reports a device once it has a name.
		broadcast(a, BluetoothDevice.ACTION_NAME_CHANGED, unnamed);
		assertCalled("foundHostCallback(Late, 66:77:88:99:AA:BB)");
		BluetoothUtilTest.rfcommSocketOf(named);
		// Discovery finishing connects to the queued named device; sockets are closed by hand
		// because this class has no @After.
		broadcast(a, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue(Engine.awaits("connectCallback(Peer, 00:11:22:33:44:55)"));
		BluetoothUtil.closeAll();
	}
}
