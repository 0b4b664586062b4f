/*
 * Tests for the psc Util helpers that run on the game screen (an alert, converting a date number
 * to seconds, the vibrator before and after initVib, sending the task to the back), plus
 * FlurryLog's parsing. Posted work is awaited with Engine.eventually, and analytics events are
 * read back from the "FlurryAgent" log tag.
 */
package jp.co.calvotor.psc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;

import static jp.co.calvotor.psc.Engine.eventually;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * Joins the analytics log messages, one per line, in the order they were logged.
	 */
	private static String flurry() {
		StringBuilder events = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			events.append(item.msg).append('\n');
		}
		return events.toString();
	}

	@Test
	public void deviceHelpersRunOnTheGameScreen() throws Exception {
		VTCActivity a = Robolectric.buildActivity(VTCActivity.class).setup().get();
		Util.showAlert("Saved");
		assertTrue(eventually(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		// An impossible day rolls over into the following month, and the hour matches the current
		// one, so the time of day comes from now.
		date.setTimeInMillis(Util.getTimeSec(20240230) * 1000);
		assertEquals(List.of(2024, Calendar.MARCH, 1, now.get(Calendar.HOUR_OF_DAY)), List.of(date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY)));

		Util.startVibrator(300);
		Util.stopVibrator();
		// Before initVib, each vibrator call only logs a warning, one per call.
		assertEquals(2, ShadowLog.getLogsForTag("SEGADEBUG").stream().filter(item -> item.type == Log.WARN).count());
		Util.initVib();
		assertTrue(eventually(() -> Util.mVib != null));
		Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		Util.startVibrator(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		Util.stopVibrator();
		assertFalse(shadowOf(vibrator).isVibrating());

		Util.suspend();
		// suspend sends the task to the back through posted work.
		assertTrue(eventually(() -> shadowOf(a).isTaskMovedToBack()));
	}

	@Test
	public void flurryLogSplitsTheIdFromItsUsablePairs() {
		// The text before "##" is the event id, and pairs are split on "||" with key and value on
		// "$$". A pair with an empty key or value, or with no "$$", is dropped. An event with no
		// usable pair logs the id alone, and an empty id logs nothing.
		Util.FlurryLog("start");
		Util.FlurryLog("stage##level$$3||$$x||mode$$hard||speed$$");
		Util.FlurryLog("stage##$$3||mode$$||tail");
		Util.FlurryLog("##level$$3");
		assertEquals("logEvent start\nlogEvent stage {mode=hard, level=3}\nlogEvent stage\n", flurry());
	}
}
