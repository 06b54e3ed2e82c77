/*
 * Checks the static helpers of Tools under Robolectric: density scaling, resource and separator
 * text, clickable links, the time stamp, random numbers, the compatibility check and screen
 * orientation. Each test calls the helpers directly on the application context or on a newly built
 * activity, and no state is shared between tests.
 */
package vallevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vallevo.android.nibbletime.R;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
	@Test
	@Config(qualifiers = "hdpi")
	public void scalingMultipliesByTheDensityAndRoundsOnlyInts()
	{
		// At hdpi the density is 1.5, so the int overload turns 7 into 10.5 and rounds it up to
		// 11, while the float overload keeps 10 * 1.5 = 15.0 exact.
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(11, Tools.getScaledValue(context, 7));
		assertEquals(15.0f, Tools.getScaledValue(context, 10f), 0f);
		Point point = Tools.getScaledPoint(context, new Point(2, 7));
		assertEquals(new Point(3, 11), point);
		assertEquals(new PointF(15f, 1.5f), Tools.getScaledPoint(context, new PointF(10f, 1f)));
		// Each edge of a Rect is rounded the same way, so 7 * 1.5 = 10.5 gives 11, while the RectF
		// on the next line keeps 10.5.
		assertEquals(new Rect(3, 11, 15, 30), Tools.getScaledRect(context, new Rect(2, 7, 10, 20)));
		assertEquals(new RectF(3f, 10.5f, 15f, 30f), Tools.getScaledRectF(context, new RectF(2f, 7f, 10f, 20f)));
	}

	@Test
	public void textHelpers()
	{
		Context context = RuntimeEnvironment.getApplication();
		// A leading @ followed by a numeric id is looked up as a string resource. Text without @
		// comes back as it is, a non-numeric or unknown id gives an empty string, and null gives
		// null.
		assertEquals("AM", Tools.getTextFromResource(context, "@" + R.string.text_am));
		assertEquals("plain", Tools.getTextFromResource(context, "plain"));
		assertEquals("", Tools.getTextFromResource(context, "@string/text_am"));
		assertEquals("", Tools.getTextFromResource(context, "@1"));
		assertNull(Tools.getTextFromResource(context, null));
		// The text after the separator is replaced by the joiner and the new value. With no
		// separator, the text comes back unchanged.
		assertEquals("Zoom: 1.20x", Tools.addTextAfter("Zoom: 1.10x", ":", " ", "1.20x"));
		assertEquals("Zoom", Tools.addTextAfter("Zoom", ":", " ", "1.20x"));
		TextView text = new TextView(context);
		text.setText("Try Nibble Time Pro today");
		// The phrase inside the text becomes a URL span, and the movement method is set so the
		// span reacts to taps.
		Tools.createClickableLinks(text, "Nibble Time Pro", "http://example.invalid/pro");
		assertEquals("http://example.invalid/pro", text.getUrls()[0].getURL());
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void timeStampFollowsTheWallClock()
	{
		assertEquals(System.currentTimeMillis(), Tools.getTimeStampMillis(), 1000);
	}

	@Test
	public void randomizeReachesBothEnds()
	{
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 500; i++)
		{
			// The bound is inclusive, so the results 0, 1 and 2 each index the array, and 500
			// draws make it unlikely that one of them is missed.
			seen[Tools.randomize(2)] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void compatibilityAndOrientation()
	{
		assertTrue(Tools.checkCompatibility(35));
		assertFalse(Tools.checkCompatibility(36));
		// A default activity starts in portrait, and after each call the requested orientation is
		// read back from the activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(Configuration.ORIENTATION_PORTRAIT, Tools.getScreenOrientation(activity));
		Tools.setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		// Upright under the sensor, Portrait is still requested, so turning no longer turns the clock.
		Tools.setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
