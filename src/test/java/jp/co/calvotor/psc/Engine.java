package jp.co.calvotor.psc;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Reads what the engine stand-in was handed: its "VT4" log lines. */
public final class Engine {
	static List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VT4")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The calls whose text starts with a match of the pattern, as one string. */
	static String calls(String pattern) {
		Pattern start = Pattern.compile(pattern);
		return calls().stream().filter(call -> start.matcher(call).lookingAt()).toList().toString();
	}

	/** Waits for a call made on another thread. */
	static boolean awaits(String call) throws InterruptedException {
		return eventually(() -> calls().contains(call));
	}

	/**
	 * Waits up to five seconds for work done on another thread, running meanwhile what it posts
	 * to the main thread.
	 */
	public static boolean eventually(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}
}
