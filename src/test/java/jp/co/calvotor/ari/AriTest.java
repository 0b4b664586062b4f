/*
 * Robolectric tests for the jp.co.calvotor.ari helpers: an on-screen keyboard that one numbered
 * holder at a time may lock, the byte layout of a rendered bitmap font, save files under the app's
 * files path, the tablet check and the levelled log wrapper. Each test first builds a VTCActivity.
 * Waits go through Engine.eventually, which idles the main looper while it polls, so work the
 * helpers post to the main thread runs before each check.
 */
package jp.co.calvotor.ari;

import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import jp.co.calvotor.psc.VTCActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static jp.co.calvotor.psc.Engine.eventually;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AriTest {
	@Before
	public void startGame() {
		Robolectric.buildActivity(VTCActivity.class).setup();
	}

	@Test
	public void keyboardEditsForItsHolderUntilTheImeAction() throws Exception {
		// Set before the box exists, their posts queued first: they wait for it.
		Keyboard.setText("Sonic");
		Keyboard.setTextSize(20f);
		Keyboard.setColor(Color.GREEN);
		Thread.sleep(50);
		// Holder 7 takes the keyboard, so 8 is refused. isEditEnd reads true for a holder that is
		// not editing and false for the holder whose edit is still open.
		assertTrue(Keyboard.Lock(7));
		assertFalse(Keyboard.Lock(8));
		assertTrue(Keyboard.isEditEnd(8));
		assertFalse(Keyboard.isEditEnd(7));
		// Text, size and colour were set before any box existed; all three must show once the box
		// is built.
		assertTrue(eventually(() -> Keyboard.mBox != null && Keyboard.mBox.getCurrentTextColor() == Color.GREEN
				&& Keyboard.mBox.getText().toString().equals("Sonic") && Keyboard.mBox.getTextSize() == 20f));
		assertTrue(Keyboard.mBox.isShown());
		assertEquals(InputType.TYPE_CLASS_TEXT, Keyboard.mBox.getInputType() & InputType.TYPE_MASK_CLASS);

		Keyboard.mBox.setText("Tails");
		Keyboard.mBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The Done action closes holder 7's edit. From then on getString keeps the typed text, and
		// a later setText leaves it unchanged.
		assertTrue(eventually(() -> Keyboard.isEditEnd(7)));
		assertEquals("Tails", Keyboard.getString());
		Keyboard.setText("Knuckles");
		assertEquals("Tails", Keyboard.getString());
		// An unlock by a holder that never locked has no effect, so 9 is still refused.
		Keyboard.Unlock(8);
		assertFalse(Keyboard.Lock(9));
		Keyboard.Unlock(7);
		// Only the holder's own unlock removes the box, and after that another holder can lock.
		assertTrue(eventually(() -> Keyboard.mBox == null));
		assertTrue(Keyboard.Lock(9));
		Keyboard.Unlock(9);
	}

	@Test
	public void bitmapFontGivesSizeThenAlphaBytes() {
		ByteBuffer shortText = Util.MakeBitmapFont("unused", 20, "Ok");
		ByteBuffer longText = Util.MakeBitmapFont("unused", 20, "Ok, go on!");
		for (ByteBuffer font : new ByteBuffer[] {shortText, longText}) {
			assertEquals(ByteOrder.LITTLE_ENDIAN, font.order());
			// A little-endian header of two ints is followed by one byte per cell. For example, a
			// header of 40 and 20 gives a capacity of 8 + 40 * 20 = 808.
			assertEquals(8 + font.getInt(0) * font.getInt(4), font.capacity());
		}
		// Longer text gives a larger first header int at the same size; the font name is not
		// checked.
		assertTrue(longText.getInt(0) > shortText.getInt(0));
	}

	@Test
	public void saveFilesRoundTripUnderTheFilesPath() throws Exception {
		assertEquals("/data/data/jp.co.calvotor.psc/files/", Util.GetFilesPath());
		File saved = new File(Util.GetFilesPath(), "save/slot.dat");
		try {
			// Before any write, reading the slot gives null.
			assertNull(Util.CreateFileSrc("save/slot.dat"));
			assertTrue(Util.WriteFileSrc("save/slot.dat", ByteBuffer.wrap(new byte[] {1, 2, 3})));
			ByteBuffer read = Util.CreateFileSrc("save/slot.dat");
			assertEquals(3, read.capacity());
			assertEquals(3, read.get(2));
		} finally {
			// Deletes the file and then each parent up to, but not including, /data/data.
			// File.delete does nothing on a directory that is not empty.
			for (File f = saved; !f.getPath().equals("/data/data"); f = f.getParentFile()) {
				f.delete();
			}
		}
	}

	@Test
	public void tabletsAreWiderThanSixInches() {
		assertFalse(Util.IsTablet());
		// 1280 dp at mdpi is 1280 / 160 = 8 inches wide, which is over six, so IsTablet turns
		// true.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		assertTrue(Util.IsTablet());
	}

	@Test
	public void logLevelsReachAndroidsLogUpToTheSetLevel() {
		Throwable cause = new Throwable();
		LogMes.e("T", "e");
		LogMes.w("T", "w", cause);
		LogMes.i("T", "i");
		LogMes.d("T", "d", cause);
		LogMes.v("T", "v");
		// At level 1 warnings still pass but info does not. The level is set back to 4 afterwards.
		ReflectionHelpers.setStaticField(LogMes.class, "LOG_LEVEL", 1);
		LogMes.i("T", "hidden");
		LogMes.w("T", "shown");
		ReflectionHelpers.setStaticField(LogMes.class, "LOG_LEVEL", 4);
		StringBuilder seen = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
			// "+" marks a log item that carries the same Throwable, which shows that w and d
			// forward it to Android's Log.
			seen.append(item.type).append(item.msg).append(item.throwable == cause ? "+ " : " ");
		}
		assertEquals(Log.ERROR + "e " + Log.WARN + "w+ " + Log.INFO + "i " + Log.DEBUG + "d+ " + Log.VERBOSE + "v "
				+ Log.WARN + "shown ", seen.toString());
	}
}
