/*
 * Loads the VT4 native library when the class is first used, and declares the native entry points
 * through which the Java side hands screen size, touch, key, accelerometer, Bluetooth, lifecycle
 * and sound events to native code. detectLocale maps the device's default Locale to a small
 * integer language code and passes it to native code through the private localeFromJava.
 */
package jp.co.calvotor.psc;

import java.util.Locale;

class SegaLibBridge {

	static {
	    // Runs during class initialization, before any native method here can be called; if the
	    // library cannot be loaded, the class fails to initialize and no bridge call works.
	    System.loadLibrary("VT4");
	}

	// native function list.
	public static native void startup(int width, int height, String pkgName);
	public static native void shutdown();
	public static native void mainLoop();
	public static native void updateTouchEventFromJava(int x, int y, int id, int event);
	public static native void updateKeyEventFromJava(int key_code, int event);
	public static native void setAccelerometerValue(float x, float y, float z);
	public static native void setAndroidType(int type);
	public static native void foundHostCallback(String name, String addr);
	public static native void connectCallback(String name, String addr);
	public static native void acceptCallback(String name, String addr);
	public static native void enabledBluetoothCallback();
	public static native void deniedBluetoothCallback();
	public static native void deniedDiscoverableCallback();
	public static native void disconnect();
	public static native void pauseGame();
	public static native void resumeSound();
	public static native void onLostCallback();
	public static native void onRestoreCallback();
	/**
	 * Private, so the language code reaches native code only through detectLocale.
	 */
	private static native void localeFromJava(int langCode);

	/**
	 * Codes 0 to 12 are the values passed to localeFromJava; 12 (unknown) is the default when no
	 * check below matches.
	 */
	private static final int LANGUAGE_ENGLISH = 0;
	private static final int LANGUAGE_JAPANESE = 1;
	private static final int LANGUAGE_GERMAN = 2;
	private static final int LANGUAGE_FRENCH = 3;
	private static final int LANGUAGE_SPANISH = 4;
	private static final int LANGUAGE_ITALIAN = 5;
	private static final int LANGUAGE_DUTCH = 6;
	private static final int LANGUAGE_KOREAN = 7;
	private static final int LANGUAGE_TRADITIONAL_CHINESE = 8;
	private static final int LANGUAGE_SIMPLIFIED_CHINESE = 9;
	private static final int LANGUAGE_RUSSIAN = 10;
	private static final int LANGUAGE_GREATE_BRITAIN = 11;
	private static final int LANGUAGE_UNKNOWN = 12;

	public static final int APPLICATION_OPENGL_VERSION = 2;
	public static final int ANDROID_TYPE_NORMAL = 0;
	public static final int ANDROID_TYPE_SNAPDRAGON = 1;

	/**
	 * The checks have no else, so each one can overwrite langCode, but only one language test can
	 * be true. For example, en_GB gives 11, en_US gives 0, zh_TW gives 8, and zh_HK matches
	 * nothing and stays at 12.
	 */
	public static void detectLocale() {
		int langCode = LANGUAGE_UNKNOWN;
		Locale lc = Locale.getDefault();

		if (lc.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			// English is split by country: only the UK country code selects code 11, and every
			// other English country selects 0.
			if (lc.getCountry().equals(Locale.UK.getCountry())) {
				langCode = LANGUAGE_GREATE_BRITAIN;
			} else {
				langCode = LANGUAGE_ENGLISH;
			}
		}
		if (lc.getLanguage().equals(Locale.JAPAN.getLanguage())) {
			langCode = LANGUAGE_JAPANESE;
		}
		if (lc.getLanguage().equals(Locale.GERMAN.getLanguage())) {
			langCode = LANGUAGE_GERMAN;
		}
		if (lc.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			langCode = LANGUAGE_FRENCH;
		}
		// Spanish, Dutch and Russian are compared with literal language codes because Locale has
		// no constants for them.
		if (lc.getLanguage().equals("es")) {
			langCode = LANGUAGE_SPANISH;
		}
		if (lc.getLanguage().equals(Locale.ITALY.getLanguage())) {
			langCode = LANGUAGE_ITALIAN;
		}
		if (lc.getLanguage().equals("nl")) {
			langCode = LANGUAGE_DUTCH;
		}
		if (lc.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			langCode = LANGUAGE_KOREAN;
		}
		if (lc.getLanguage().equals("ru")) {
			langCode = LANGUAGE_RUSSIAN;
		}
		// The Chinese checks use full Locale equality, so the country must match too (zh_TW or
		// zh_CN), unlike the language-only checks above.
		if (Locale.TRADITIONAL_CHINESE.equals(lc)) {
			langCode = LANGUAGE_TRADITIONAL_CHINESE;
		}
		if (Locale.SIMPLIFIED_CHINESE.equals(lc)) {
			langCode = LANGUAGE_SIMPLIFIED_CHINESE;
		}

		SegaLibBridge.localeFromJava(langCode);
	}
}
