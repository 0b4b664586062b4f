package jp.co.calvotor.psc;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the engine stand-in was handed: its "VT4" log lines. */
final class Engine {
	static List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VT4")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The calls whose text starts with prefix, as one string. */
	static String calls(String prefix) {
		return calls().stream().filter(call -> call.startsWith(prefix)).toList().toString();
	}

	/** Waits up to two seconds for a call made on another thread. */
	static boolean awaits(String call) throws InterruptedException {
		for (int i = 0; i < 200 && !calls().contains(call); i++) {
			Thread.sleep(10);
		}
		return calls().contains(call);
	}
}
