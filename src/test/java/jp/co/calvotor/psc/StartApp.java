package jp.co.calvotor.psc;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches DownloadManager as Android launches the app, with the app's log on stdout,
 * and prints what the screen shows. Run it with `mvn test -Dtest=StartApp`; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(DownloadManager.class, launch).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== screen ==");
		System.out.println("title:   " + shadowOf(dialog).getTitle());
		System.out.println("message: " + shadowOf(dialog).getMessage());
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			Button button = dialog.getButton(which);
			System.out.println("button:  " + button.getText());
		}
	}
}
