/*
 * Drives the launched NibbleTime activity through Robolectric as a user would, then checks what it
 * produces: frames painted into a BitmapSurfaceHolder, the activities it starts, its dialogs and
 * its views. The pixel helpers lit, column and columns read the portrait layout of red LEDs, which
 * setUp fixes by storing red and zoom 10 before each launch. Preferences reach a running clock in
 * two ways: they are stored and then pass through visitPreferences, or they are read on each
 * event, as the touch action is. tearDown gives up the window focus that showClock handed over.
 */
package vallevo.android.nibbletime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vallevo.android.nibbletime.NibbleTimeStart.BitmapSurfaceHolder;
import vallevo.android.preference.PreferenceTools;

/** The app's jobs, run as a user runs them: NibbleTime launched, its menu and its clock used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NibbleTimeTest
{
	/**
	 * These are the options-menu item ids clicked through the shadow. PreferencesTest reuses
	 * MENU_PREFERENCES.
	 */
	static final int MENU_ABOUT = 1, MENU_PREFERENCES = 2, MENU_SETALARM = 4;
	private Context mContext;
	private ActivityController<NibbleTime> mController;
	private NibbleTime mActivity;

	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// Red LEDs at 100% zoom, so LED positions and colours are known.
		Preferences.setLedColor(mContext, Preferences.LEDCOLOR_RED);
		// Zoom is stored in tenths, so 10 is 1.00x, the scale at which the LED offsets used by
		// column hold.
		PreferenceTools.setPreference(mContext, "pref_zoom", 10);
	}

	@After
	public void tearDown()
	{
		if (mController != null)
		{
			mController.windowFocusChanged(false);
		}
	}

	private void launch()
	{
		mController = Robolectric.buildActivity(NibbleTime.class).create().start().resume().visible();
		mActivity = mController.get();
	}

	static boolean lit(Bitmap frame, int x, int y)
	{
		// Only the red channel is tested, which works for the red LEDs set in setUp. A lit LED is
		// above 150, while an unlit LED (red 71) and the black background are below it.
		return Color.red(frame.getPixel(x, y)) > 150;
	}

	/** The value of column c of the portrait clock (six LEDs of 30 px, 5 px apart, 132 px down). */
	static int column(Bitmap frame, int startX, int c)
	{
		int value = 0;
		for (int r = 0; r < 6; r++)
		{
			// Samples the middle of each LED: 35 px per column from startX and 35 px per row from
			// 132, plus half of the 30 px LED.
			if (lit(frame, startX + c * 35 + 15, 132 + r * 35 + 15))
			{
				// The top row is the highest bit. For 13, binary 001101, rows 2, 3 and 5 are lit
				// and add up to 8 + 4 + 1.
				value |= 32 >> r;
			}
		}
		return value;
	}

	/** The most separate runs of painted pixels in any one row: the clock's columns. */
	static int columns(Bitmap frame)
	{
		int most = 0;
		int[] row = new int[frame.getWidth()];
		for (int y = 0; y < frame.getHeight(); y++)
		{
			frame.getPixels(row, 0, row.length, 0, y, row.length, 1);
			int runs = 0;
			for (int x = 0; x < row.length; x++)
			{
				// A run starts at a non-black pixel whose left neighbour is black or absent. The
				// mask drops alpha, so only the colour counts. A row that crosses three LED
				// columns gives 3.
				if ((row[x] & 0xffffff) != 0 && (x == 0 || (row[x - 1] & 0xffffff) == 0))
				{
					runs++;
				}
			}
			most = Math.max(most, runs);
		}
		return most;
	}

	private void registerAlarmClock()
	{
		// Registers an activity that accepts SET_ALARM in the default category, which an implicit
		// activity start needs in order to resolve. This gives the alarm menu item and the tap
		// somewhere to go.
		ComponentName alarm = new ComponentName("com.android.deskclock", "com.android.deskclock.SetAlarm");
		shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(alarm);
		IntentFilter filter = new IntentFilter("android.intent.action.SET_ALARM");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(alarm, filter);
	}

	/** Opens the preferences from the menu and comes back from them. */
	private void visitPreferences()
	{
		shadowOf(mActivity).clickMenuItem(MENU_PREFERENCES);
		// The menu starts the preferences for a result. Answering with RESULT_OK hands control
		// back to the clock, as returning from the screen would.
		Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, null);
	}

	@Test
	public void clockPaintsTheCurrentTimeAsLeds() throws Exception
	{
		launch();
		// With runClock false, the wall clock stays at the time showClock set. The now read below
		// therefore comes from the same still clock that the frame was painted from.
		BitmapSurfaceHolder holder = NibbleTimeStart.showClock(mController, false);
		Time now = new Time();
		now.setToNow();
		Bitmap frame = holder.nextFrame();
		assertEquals(now.hour, column(frame, 110, 0));
		assertEquals(now.minute, column(frame, 110, 1));
		assertEquals(now.second, column(frame, 110, 2));
		// The unlit LEDs show in the darker colour.
		assertEquals(Color.rgb(71, 33, 27), frame.getPixel(110 + 15, 132 + 15));
	}

	@Test
	public void preferencesReachTheClockOnReturn() throws Exception
	{
		launch();
		BitmapSurfaceHolder holder = NibbleTimeStart.showClock(mController, false);
		// This frame is taken while the defaults still hold, so it has no AM/PM LEDs and no text
		// in the lower band.
		Bitmap before = holder.nextFrame();
		// The three preferences are stored directly, as the screen would store them, and take
		// effect through the result of visitPreferences.
		Preferences.setHoursMode(mContext, Preferences.HOURSMODE_12H);
		PreferenceTools.setPreference(mContext, "pref_digitalclocks", "1");
		PreferenceTools.setPreference(mContext, "pref_hidead", true);
		visitPreferences();
		Bitmap after = holder.nextFrame();
		Time now = new Time();
		now.setToNow();
		// The AM/PM LEDs follow the last column: AM lit above, PM lit below.
		assertFalse(lit(before, 205 + 7, 132 + 7) || lit(before, 205 + 7, 132 + 22));
		assertEquals(now.hour < 12, lit(after, 205 + 7, 132 + 7));
		assertEquals(now.hour >= 12, lit(after, 205 + 7, 132 + 22));
		// The digital clock's text is written near the bottom.
		assertEquals(0, columns(Bitmap.createBitmap(before, 0, 400, 320, 40)));
		// More than five runs in the 40 px band from y 400 means that text glyphs were drawn
		// there.
		assertTrue(columns(Bitmap.createBitmap(after, 0, 400, 320, 40)) > 5);
		// GONE takes the ad view out of the layout rather than only hiding it.
		assertEquals(View.GONE, mActivity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void aboutShowsItsTextsAndLinkAndCloses()
	{
		launch();
		shadowOf(mActivity).clickMenuItem(MENU_ABOUT);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mContext.getString(R.string.text_about), ((TextView) dialog.findViewById(R.id.logotext)).getText().toString());
		assertEquals(mContext.getString(R.string.text_learning), ((TextView) dialog.findViewById(R.id.learnertext)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.logo)).getDrawable());
		assertNotNull(((ImageView) dialog.findViewById(R.id.learnerimage)).getDrawable());
		URLSpan[] links = ((TextView) dialog.findViewById(R.id.pufftext)).getUrls();
		assertEquals("http://market.android.com/details?id=vallevo.android.nibbletimepro", links[0].getURL());
		((Button) dialog.findViewById(R.id.button)).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setAlarmOpensTheAlarmClockWhenOneResolves()
	{
		launch();
		shadowOf(mActivity).clickMenuItem(MENU_SETALARM);
		// When no activity resolves SET_ALARM, the menu item starts nothing instead of failing.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		registerAlarmClock();
		shadowOf(mActivity).clickMenuItem(MENU_SETALARM);
		assertEquals("android.intent.action.SET_ALARM", shadowOf(mActivity).getNextStartedActivity().getAction());
	}

	@Test
	public void tapFollowsTheTouchAction()
	{
		registerAlarmClock();
		launch();
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		// The default touch action opens the alarm clock; a press alone does nothing.
		mActivity.dispatchTouchEvent(down);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		mActivity.dispatchTouchEvent(up);
		assertEquals("android.intent.action.SET_ALARM", shadowOf(mActivity).getNextStartedActivity().getAction());
		// The touch action changes while the activity runs and applies to the very next tap
		// without a visit to the preferences, so it is read on each tap.
		Preferences.setTouchAction(mContext, Preferences.TOUCHACTION_PREFERENCES);
		mActivity.dispatchTouchEvent(up);
		assertEquals(Preferences.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		Preferences.setTouchAction(mContext, Preferences.TOUCHACTION_NONE);
		mActivity.dispatchTouchEvent(up);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void screenStaysOnOnlyWhilePowered()
	{
		PreferenceTools.setPreference(mContext, "pref_preventsleeps", "2");
		// The battery state is sent as a sticky broadcast before launch, so a receiver registered
		// during start-up gets it at once. A plugged value of 1 means AC power.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
		launch();
		View clock = mActivity.findViewById(R.id.binaryclockview);
		assertTrue(clock.getKeepScreenOn());
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		// Later broadcasts wait on the main looper, which must be idled before the view can
		// change.
		shadowOf(mActivity.getMainLooper()).idle();
		assertFalse(clock.getKeepScreenOn());
		// A plugged value of 2 means USB, which also counts as powered.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
		shadowOf(mActivity.getMainLooper()).idle();
		assertTrue(clock.getKeepScreenOn());
		// Pausing clears the flag even though the device is still plugged in.
		mController.pause();
		assertFalse(clock.getKeepScreenOn());
	}

	@Test
	public void orientationPreferenceAndRotationEvenAfterAbout() throws Exception
	{
		launch();
		BitmapSurfaceHolder holder = NibbleTimeStart.showClock(mController, false);
		// The portrait clock shows three LED columns, hours, minutes and seconds, which column
		// reads as 0 to 2.
		assertEquals(3, columns(holder.nextFrame()));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, mActivity.getRequestedOrientation());
		PreferenceTools.setPreference(mContext, "pref_orientations", "0");
		visitPreferences();
		// The requested orientation changes only once the visit returns the stored value to the
		// clock.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
		// Opening and closing About first checks that a dismissed dialog leaves the rotation
		// handling working.
		shadowOf(mActivity).clickMenuItem(MENU_ABOUT);
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		// The qualifiers switch to landscape and the configuration change is applied. The same
		// holder then receives a frame whose rows show six runs.
		RuntimeEnvironment.setQualifiers("+land");
		mController.configurationChange();
		assertEquals(6, columns(holder.nextFrame()));
	}
}
