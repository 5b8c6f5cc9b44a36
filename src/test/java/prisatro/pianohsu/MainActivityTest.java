/*
 * Drives MainActivity under Robolectric by sending hand-built MotionEvents to its keyboard
 * ImageView and reading pixels back from the bitmap it shows. Each test gets a freshly set-up
 * activity, and at mdpi one dp is one pixel, so touch and pixel coordinates share the key sizes
 * given below. Pixels are read through colour, which idles the main looper between short sleeps,
 * because the image only changes when the redraw timer runs. The tests cover key hit areas,
 * per-pointer tracking across multi-touch, player release on destroy, and redraw stopping on pause
 * and starting again on resume.
 */
package prisatro.pianohsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

// A 1100x1000 display gives white keys 100 wide and 800 high, black keys 60 wide and 500 high.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1100dp-h1000dp-mdpi")
public class MainActivityTest {

	/**
	 * Opaque ARGB values, compared directly with Bitmap.getPixel results.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int WHITE_PRESSED = 0xFFA0C8FF;
	private static final int BLACK = 0xFF202020;
	private static final int BLACK_PRESSED = 0xFFC03030;
	/**
	 * 700 is below the 500-high black keys, so a touch here can only reach a white key.
	 */
	private static final int LOW = 700; // white keys' lower part
	private static final int HIGH = 250; // black keys' upper part
	/**
	 * Pointer index 1 shifted into the action's index bits, so ACTION_POINTER_DOWN | SECOND means
	 * the pointer at index 1 went down.
	 */
	private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ImageView iv;

	@Before
	public void setUp() {
		// The host's part: Robolectric's MediaPlayer knows no media until told.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		iv = activity.findViewById(R.id.imageView1);
	}

	@After
	public void tearDown() {
		// A test that destroyed the activity cannot pause it again, so pausing, which stops the
		// redraw timer, is skipped then.
		if (!activity.isDestroyed()) {
			controller.pause();
		}
	}

	/** Touches the keyboard with one pointer for each x, y pair. */
	private void touch(int action, int... xy) {
		touchFrom(0, action, xy);
	}

	/** As touch, with pointer ids counted from firstId. */
	private void touchFrom(int firstId, int action, int... xy) {
		// Two values per pointer; a trailing odd value is ignored.
		int n = xy.length / 2;
		int[] ids = new int[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times, metaState, deviceId, edgeFlags, source and flags are 0, and precisions are
		// 1; ids must stay the same for a finger across a gesture's events.
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Waits at most a second for the redraw timer to show the expected colour at x, y; returns what it shows. */
	private int colour(int x, int y, int expected) throws InterruptedException {
		// Stays 0 if no drawable ever appears, so the caller's assertion fails rather than
		// throwing.
		int shown = 0;
		// At most 100 rounds of 10 ms; if the expected colour never appears, the last colour seen
		// is returned after about a second.
		for (int i = 0; i < 100 && shown != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (iv.getDrawable() != null) {
				shown = ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(x, y);
			}
		}
		return shown;
	}

	@Test
	public void startShowsKeyboardAndAsksForAd() throws Exception {
		assertEquals(WHITE, colour(50, LOW, WHITE)); // C4
		// x 100 is the C/D boundary, at the centre of the black key, which spans 70 to 130.
		assertEquals(BLACK, colour(100, HIGH, BLACK)); // C#4
		assertEquals(WHITE, colour(300, HIGH, WHITE)); // none between E4 and F4
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
	}

	@Test
	public void pressDrawsKeyPressedUntilLifted() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
		touch(MotionEvent.ACTION_UP, 50, LOW);
		assertEquals(WHITE, colour(50, LOW, WHITE));
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
		touch(MotionEvent.ACTION_MOVE, 50, 900);
		touch(MotionEvent.ACTION_UP, 50, 900); // lifted in the strip under the keys
		assertEquals(WHITE, colour(50, LOW, WHITE));
	}

	@Test
	public void keyAreasDecideWhichNotePlays() throws Exception {
		// x 110 is inside C#4's 70 to 130 span, so the black key wins over the white key beneath
		// it.
		touch(MotionEvent.ACTION_DOWN, 110, HIGH); // C#4, over D4's notch
		assertEquals(BLACK_PRESSED, colour(100, HIGH, BLACK_PRESSED));
		assertEquals(WHITE, colour(150, LOW, WHITE)); // D4
		touch(MotionEvent.ACTION_UP, 110, HIGH);
		touch(MotionEvent.ACTION_DOWN, 310, HIGH); // F4: no black key between E and F
		assertEquals(WHITE_PRESSED, colour(350, LOW, WHITE_PRESSED));
		touch(MotionEvent.ACTION_UP, 310, HIGH);
		touch(MotionEvent.ACTION_DOWN, 50, 900); // the strip under the keys
		// Reads the activity's private player array; nothing may play after a touch below the
		// 800-high keys.
		for (MediaPlayer mp : (MediaPlayer[]) ReflectionHelpers.getField(activity, "mp")) {
			assertFalse(mp.isPlaying());
		}
	}

	@Test
	public void slideStopsOldKeyAndPlaysNewOne() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
		// Pointer 0 moves from C4 (0 to 100) to D4 (100 to 200) without lifting.
		touch(MotionEvent.ACTION_MOVE, 150, LOW);
		assertEquals(WHITE_PRESSED, colour(150, LOW, WHITE_PRESSED));
		assertEquals(WHITE, colour(50, LOW, WHITE));
	}

	@Test
	public void secondFingerPlaysAndStopsItsOwnKey() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 50, LOW, 250, LOW);
		assertEquals(WHITE_PRESSED, colour(250, LOW, WHITE_PRESSED));
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
		touch(MotionEvent.ACTION_POINTER_UP | SECOND, 50, LOW, 250, LOW);
		assertEquals(WHITE, colour(250, LOW, WHITE));
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
	}

	@Test
	public void eachFingerSlidesItsOwnKey() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 50, LOW, 250, LOW);
		touch(MotionEvent.ACTION_MOVE, 50, LOW, 350, LOW); // the second finger slides from E4 to F4
		assertEquals(WHITE_PRESSED, colour(350, LOW, WHITE_PRESSED));
		assertEquals(WHITE, colour(250, LOW, WHITE));
		// No index bits are set, so index 0 (id 0) lifts; later events carry only id 1, hence
		// touchFrom(1, ...).
		touch(MotionEvent.ACTION_POINTER_UP, 50, LOW, 350, LOW); // the first lifts; the second is now index 0
		touchFrom(1, MotionEvent.ACTION_MOVE, 450, LOW);
		assertEquals(WHITE_PRESSED, colour(450, LOW, WHITE_PRESSED));
		assertEquals(WHITE, colour(350, LOW, WHITE));
		assertEquals(WHITE, colour(50, LOW, WHITE));
	}

	@Test
	public void destroyReleasesPlayers() {
		controller.pause().stop().destroy();
		for (MediaPlayer mp : (MediaPlayer[]) ReflectionHelpers.getField(activity, "mp")) {
			// END is the state a player reaches once it has been released.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		}
	}

	@Test
	public void pauseStopsRedrawAndResumeStartsIt() throws Exception {
		assertEquals(WHITE, colour(50, LOW, WHITE));
		controller.pause();
		touch(MotionEvent.ACTION_DOWN, 50, LOW);
		// The pressed colour never appears while paused, so this waits the full second and gets
		// white back; the press itself still counts, as resume shows.
		assertEquals(WHITE, colour(50, LOW, WHITE_PRESSED));
		controller.resume();
		assertEquals(WHITE_PRESSED, colour(50, LOW, WHITE_PRESSED));
	}
}
