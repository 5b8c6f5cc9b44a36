package prisatro.pianohsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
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

// A 1100x1000 display gives white keys 100 wide and 800 high, black keys 60 wide and 500 high.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1100dp-h1000dp-mdpi")
public class MainActivityTest {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF202020;
	private static final int HIGH = 250; // black keys' height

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
		controller.pause();
	}

	/** Waits at most a second for the redraw timer to show the expected colour at x, y; returns what it shows. */
	private int colour(int x, int y, int expected) throws InterruptedException {
		int shown = 0;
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
		assertEquals(WHITE, colour(50, 700, WHITE)); // C4
		assertEquals(BLACK, colour(100, HIGH, BLACK)); // C#4
		assertEquals(WHITE, colour(300, HIGH, WHITE)); // none between E4 and F4
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
	}
}
