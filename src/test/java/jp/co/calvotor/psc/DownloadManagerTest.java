package jp.co.calvotor.psc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	static File expansionFile(long size) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/jp.co.calvotor.psc");
		dir.mkdirs();
		File file = new File(dir, "main." + DownloadDefine.res_ver + ".jp.co.calvotor.psc.obb");
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(size);
		}
		return file;
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void presentFileOpensTheGameAndFinishesOnPause() throws Exception {
		expansionFile(DownloadDefine.res_size);
		ActivityController<DownloadManager> c = Robolectric.buildActivity(DownloadManager.class).setup();
		assertEquals(VTCActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(c.get().isFinishing());
		c.pause();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void missingOrShortFileAsksFirstAndNoFinishes() throws Exception {
		expansionFile(DownloadDefine.res_size - 1);
		DownloadManager dm = Robolectric.buildActivity(DownloadManager.class).setup().get();
		AlertDialog d = dialog();
		assertEquals(dm.getString(R.string.dm_title), shadowOf(d).getTitle().toString());
		assertEquals(dm.getString(R.string.dm_usage), shadowOf(d).getMessage().toString());
		assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(d).isCancelable());
		assertNull(shadowOf(dm).getNextStartedActivity());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dialog();
		assertTrue(dm.isFinishing());
	}
}
