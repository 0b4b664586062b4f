/*
 * Tests for DownloadManager, the screen that runs before the game. If the expansion file at the
 * external obb path is at least res_size bytes, it starts VTCActivity and finishes on pause.
 * Otherwise it asks first, then binds the downloader service, shows progress and reacts to
 * download states. Most tests bind a Messenger under MyDownloaderService's name that records each
 * message as "what:arg1", so the order of requests can be checked. Dialogs and service messages
 * are posted, so the main looper is idled before each check.
 */
package jp.co.calvotor.psc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What a service bound in place of the download service was asked, as "what:arg1". */
	private final List<String> requests = new ArrayList<>();
	/**
	 * setLength gives the file its size without writing data; the name follows the
	 * main.<version>.<package>.obb pattern.
	 */
	static File expansionFile(long size) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/jp.co.calvotor.psc");
		dir.mkdirs();
		File file = new File(dir, "main." + DownloadDefine.res_ver + ".jp.co.calvotor.psc.obb");
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(size);
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first, so a dialog shown by posted work is already the latest one.
	 */
	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void presentFileOpensTheGameAndFinishesOnPause() throws Exception {
		// A file of exactly res_size counts as present.
		expansionFile(DownloadDefine.res_size);
		ActivityController<DownloadManager> c = Robolectric.buildActivity(DownloadManager.class).setup();
		assertEquals(VTCActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(c.get().isFinishing());
		// The screen finishes on pause, not when it starts the game.
		c.pause();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void missingOrShortFileAsksFirstAndNoFinishes() throws Exception {
		// One byte short counts as missing: the screen shows a dialog that cannot be cancelled and
		// starts nothing, and No finishes it.
		expansionFile(DownloadDefine.res_size - 1);
		DownloadManager dm = Robolectric.buildActivity(DownloadManager.class).setup().get();
		AlertDialog d = dialog();
		assertEquals(dm.getString(R.string.dm_title), shadowOf(d).getTitle().toString());
		assertEquals(dm.getString(R.string.dm_usage), shadowOf(d).getMessage().toString());
		assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(d).isCancelable());
		assertNull(shadowOf(dm).getNextStartedActivity());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dm.isFinishing());
	}

	private void bindService(IBinder service) {
		// Robolectric hands this binder to any bindService call aimed at MyDownloaderService.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MyDownloaderService.class), service);
	}

	/** Binds a service that records its requests in place of the download service. */
	private ActivityController<DownloadManager> startWithRecordingService() {
		// The handler runs on the main looper, so requests are recorded only when that looper is
		// idled.
		bindService(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				requests.add(m.what + ":" + m.arg1);
			}
		}).getBinder());
		return Robolectric.buildActivity(DownloadManager.class).setup();
	}

	/** Starts the screen with a recording service and says Yes. */
	private ActivityController<DownloadManager> agreed() {
		ActivityController<DownloadManager> c = startWithRecordingService();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return c;
	}

	/**
	 * The message must be the library's text for the state, and OK must finish the screen.
	 */
	private void assertStateShownAndFinishes(DownloadManager dm, int state) {
		AlertDialog d = dialog();
		assertEquals(dm.getString(Helpers.getDownloaderStringResourceIDFromState(state)),
				shadowOf(d).getMessage().toString());
		assertFalse(dm.isFinishing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dm.isFinishing());
	}

	@Test
	public void yesDownloadsUntilTheLicenceCheckRefuses() {
		// Uses the real service. Robolectric does not run a started service, so its onStartCommand
		// is called by hand with the intent that was started.
		MyDownloaderService service = Robolectric.buildService(MyDownloaderService.class).create().get();
		bindService(service.onBind(null));
		DownloadManager dm = Robolectric.buildActivity(DownloadManager.class).setup().get();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProgressDialog progress = (ProgressDialog) dialog();
		// Before any progress arrives, the dialog's max is 100.
		assertEquals(100, progress.getMax());
		assertEquals(dm.getString(R.string.downloading), shadowOf(progress).getTitle().toString());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyDownloaderService.class.getName(), started.getComponent().getClassName());
		service.onStartCommand(started, 0, 1);
		assertStateShownAndFinishes(dm, IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	@Test
	public void progressAndStatesFromTheService() {
		DownloadManager dm = agreed().get();
		// Connecting sends one request. The progress info's total and done amounts (2000 and 500)
		// then become the dialog's max and value.
		assertEquals("[5:0]", requests.toString());
		dm.onDownloadProgress(new DownloadProgressInfo(2000, 500));
		ProgressDialog progress = (ProgressDialog) dialog();
		assertEquals(2000, progress.getMax());
		assertEquals(500, progress.getProgress());
		dm.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		idle();
		// The cellular-permission state adds two more requests and starts nothing, unlike
		// COMPLETED, which starts the game.
		assertEquals("[5:0, 4:1, 3:0]", requests.toString());
		assertNull(shadowOf(dm).getNextStartedActivity());
		dm.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(VTCActivity.class.getName(),
				shadowOf(dm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkAndLastingStatesShowTheirTextAndFinish() {
		// Each state is run on a new screen.
		for (int state : new int[] {IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE,
				IDownloaderClient.STATE_PAUSED_ROAMING}) {
			DownloadManager dm = agreed().get();
			dm.onDownloadStateChanged(state);
			assertStateShownAndFinishes(dm, state);
		}
	}

	@Test
	public void aStateWaitsWhilePaused() {
		ActivityController<DownloadManager> c = agreed();
		// A state that arrives while the screen is paused is held, so the progress dialog stays
		// the latest until resume shows the state.
		c.pause();
		c.get().onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
		assertTrue(dialog() instanceof ProgressDialog);
		c.resume();
		assertStateShownAndFinishes(c.get(), IDownloaderClient.STATE_FAILED);
	}

	@Test
	public void aServiceThatConnectsBeforeYesIsPausedThenContinued() {
		ActivityController<DownloadManager> c = startWithRecordingService();
		AlertDialog ask = dialog();
		// The service connects before Yes. After a pause and resume only 2:0 is added, and Yes
		// then sends 3:0 and a second 5:0.
		c.get().startDownload();
		c.pause().resume();
		idle();
		assertEquals("[5:0, 2:0]", requests.toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[5:0, 2:0, 3:0, 5:0]", requests.toString());
	}

	@Test
	public void stopPausesAndDisconnectsResumeConnectsAndContinues() {
		ActivityController<DownloadManager> c = agreed();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Stop unbinds the service. Restart and resume bind it again and send the same requests as
		// a pause followed by a resume.
		c.pause().stop();
		idle();
		assertEquals("[5:0, 2:0]", requests.toString());
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		c.restart().resume();
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals("[5:0, 2:0, 3:0, 5:0]", requests.toString());
	}

	@Test
	public void retryAlarmRestartsTheServiceWhileTheFileIsMissing() throws Exception {
		// With no active network, starting the service schedules an alarm. Firing it starts the
		// service again only while no file exists; a one-byte file already stops it, so this check
		// does not compare against res_size.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MyDownloaderService service = Robolectric.buildService(MyDownloaderService.class).create().get();
		service.onStartCommand(new Intent(app, MyDownloaderService.class), 0, 1);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		idle();
		assertEquals(MyDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		expansionFile(1);
		alarm.operation.send();
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void phaseFromCrcListAndSizeOfAFolder() throws Exception {
		File file = expansionFile(DownloadDefine.res_size);
		DownloadManager dm = Robolectric.buildActivity(DownloadManager.class).setup().get();
		// Without crc.txt the phase is 0. With crcTxt written exactly it is 2, and one extra
		// newline makes it 0 again, so the content must match exactly.
		assertEquals(0, dm.getPhase());
		File crc = new File(file.getParentFile(), "crc.txt");
		try (FileWriter w = new FileWriter(crc)) {
			w.write(ReflectionHelpers.<String>getStaticField(DownloadManager.class, "crcTxt"));
		}
		assertEquals(2, dm.getPhase());
		try (FileWriter w = new FileWriter(crc, true)) {
			w.write("\n");
		}
		assertEquals(0, dm.getPhase());
		File sub = new File(file.getParentFile(), "resource");
		sub.mkdir();
		try (FileWriter w = new FileWriter(new File(sub, "a.bin"))) {
			w.write("12345");
		}
		// getSize counts every file, subfolders included: res_size + the length of crc.txt + 5.
		// Given a plain file it gives 0.
		assertEquals(DownloadDefine.res_size + crc.length() + 5, dm.getSize(file.getParentFile()));
		assertEquals(0, dm.getSize(file));
	}
}
