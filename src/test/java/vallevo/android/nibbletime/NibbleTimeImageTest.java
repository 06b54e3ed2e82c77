package vallevo.android.nibbletime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vallevo.android.nibbletime.NibbleTimeTest.column;
import static vallevo.android.nibbletime.NibbleTimeTest.lit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NibbleTimeImageTest
{
	private static void setClock(int hour, int minute, int second)
	{
		Time time = new Time();
		time.set(second, minute, hour, 1, 0, 2030);
		SystemClock.setCurrentTimeMillis(time.toMillis(false));
	}

	/** Asserts the hours column and which of the AM (upper) and PM (lower) LEDs is lit. */
	private static void assertShows(Bitmap clock, int hour, boolean pm)
	{
		assertEquals(hour, column(clock, 100, 0));
		assertEquals(!pm, lit(clock, 205 + 7, 132 + 7));
		assertEquals(pm, lit(clock, 205 + 7, 132 + 22));
	}

	@Test
	public void twelveHourClockTurnsToPmAtNoon()
	{
		NibbleTimeImage image = new NibbleTimeImage(RuntimeEnvironment.getApplication());
		image.setWidth(320);
		image.setHeight(470);
		image.setLedColor(Preferences.LEDCOLOR_RED);
		image.setHoursMode(Preferences.HOURSMODE_12H);
		setClock(11, 59, 59);
		image.updateVisual();
		assertShows(image.getBitmap(), 11, false);
		setClock(12, 0, 0);
		Bitmap noon = image.getBitmap();
		assertShows(noon, 12, true);
		assertEquals(0, column(noon, 100, 1));
		setClock(13, 0, 0);
		assertShows(image.getBitmap(), 1, true);
	}

	@Test
	public void needsAnUpdateOnEachNewSecondAlsoPastMidnight()
	{
		NibbleTimeImage image = new NibbleTimeImage(RuntimeEnvironment.getApplication());
		setClock(23, 59, 59);
		image.updateVisual();
		image.getBitmap();
		assertFalse(image.needUpdate());
		// The device's clock runs on to 00:00:00.
		SystemClock.sleep(1000);
		assertTrue(image.needUpdate());
	}

	/** A red clock of 600 x 900 at zoom 2 with the decimal digital clock, made at the given time. */
	private static NibbleTimeImage zoomedDigitalClock(int hour, int minute, int second)
	{
		NibbleTimeImage image = new NibbleTimeImage(RuntimeEnvironment.getApplication());
		image.setWidth(600);
		image.setHeight(900);
		image.setZoom(2.0f);
		image.setLedColor(Preferences.LEDCOLOR_RED);
		image.setDigitalClock(Preferences.DIGITALCLOCK_DECIMAL);
		setClock(hour, minute, second);
		image.updateVisual();
		return image;
	}

	@Test
	public void zoomedDigitalClockErasesTheTimeBefore()
	{
		NibbleTimeImage image = zoomedDigitalClock(10, 0, 0);
		image.getBitmap();
		setClock(11, 11, 11);
		Bitmap next = image.getBitmap();
		// The text box grows with the zoom, so no pixel of 10:00:00 is left above it.
		assertTrue(zoomedDigitalClock(11, 11, 11).getBitmap().sameAs(next));
	}

	@Test
	public void maximumZoomFitsTheSmallerSide()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The 30 px LEDs make a 275 px square at zoom 1.
		assertEquals(2.0f, NibbleTimeImage.getMaximumZoom(context, 550, 1000), 0.001f);
		assertEquals(1.0f, NibbleTimeImage.getMaximumZoom(context, 1000, 275), 0.001f);
		// In portrait the ad area's 96 px come off the height, and the 265 px high LEDs fit it.
		NibbleTimeImage image = new NibbleTimeImage(context);
		image.setWidth(320);
		image.setHeight(470);
		image.setAds(true);
		image.setOrientation(Configuration.ORIENTATION_PORTRAIT);
		assertEquals((470 - 96) / 265.0f, image.getMaximumZoom(), 0.001f);
	}
}
