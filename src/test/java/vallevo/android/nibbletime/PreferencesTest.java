/*
 * Tests the Preferences screen and its static accessors. openScreen reaches the screen the way the
 * app does, by clicking the clock's menu item and building the activity from the intent it
 * started. tap and find then work the list and the dialogs it opens. The remaining tests write
 * values through the setters or PreferenceTools and read them back through the getters, where a
 * maximized zoom overrides several other settings.
 */
package vallevo.android.nibbletime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import vallevo.android.preference.PreferenceTools;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private Context mContext;

	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
	}

	/** The preferences screen, opened from the clock's menu. */
	private Preferences openScreen()
	{
		// setup takes the clock through create, start, resume and visible, so its options menu
		// exists to be clicked.
		NibbleTime clock = Robolectric.buildActivity(NibbleTime.class).setup().get();
		shadowOf(clock).clickMenuItem(NibbleTimeTest.MENU_PREFERENCES);
		// Building the screen from the started intent gives it any extras the clock put into that
		// intent.
		return Robolectric.buildActivity(Preferences.class, shadowOf(clock).getNextStartedActivity()).setup().get();
	}

	/** Taps the preference with the given key in the screen's list. */
	private static void tap(Preferences screen, String key)
	{
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Rows are matched by identity with the Preference object, and performItemClick with a
			// null view runs the list's click handling for that row.
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
			{
				list.performItemClick(null, i, i);
			}
		}
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// Searches depth first from view. The first match in child order wins, and null comes back
		// if the tree has none.
		if (type.isInstance(view))
		{
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private String title(Preferences screen, String key)
	{
		return screen.findPreference(key).getTitle().toString();
	}

	@Test
	public void listTitlesShowTheChoiceAndHidingTheAdIsExplained()
	{
		Preferences.setLedColor(mContext, Preferences.LEDCOLOR_GREEN);
		Preferences screen = openScreen();
		// Each list title shows the chosen entry's label after a colon.
		assertEquals("LED colour: Green", title(screen, "pref_colors"));
		assertEquals("Touch action: Alarm clock", title(screen, "pref_touchactions"));
		Preference colors = screen.findPreference("pref_colors");
		// Calling the change listener directly takes the place of picking an entry. It returns
		// true so the value is accepted, and the title follows at once.
		assertTrue(colors.getOnPreferenceChangeListener().onPreferenceChange(colors, "2"));
		assertEquals("LED colour: Blue", title(screen, "pref_colors"));

		// Ticking the box stores true and opens a dialog whose message carries exactly one link.
		tap(screen, "pref_hidead");
		Dialog explanation = ShadowDialog.getLatestDialog();
		TextView message = (TextView) explanation.findViewById(android.R.id.message);
		assertEquals(mContext.getString(R.string.text_puff), message.getText().toString());
		assertEquals(1, message.getUrls().length);
		assertTrue(Preferences.getHideAd(mContext));
		// Clearing the box explains nothing.
		explanation.dismiss();
		tap(screen, "pref_hidead");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Preferences.getHideAd(mContext));
	}

	@Test
	public void zoomSliderShowsTenthsAndTopsOutOnePastTheMaximum()
	{
		Preferences screen = openScreen();
		// With no zoom stored, the given default 10 reads as 1.00x.
		assertEquals("Zoom: 1.00x", title(screen, "pref_zoom"));
		tap(screen, "pref_zoom");
		SeekBar slider = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
		ViewGroup layout = (ViewGroup) slider.getParent();
		// The value label is the second-to-last child of the slider's parent layout.
		TextView value = (TextView) layout.getChildAt(layout.getChildCount() - 2);
		// Progress counts tenths, so 10 reads as 1.00x and 11 as 1.10x.
		assertEquals(10, slider.getProgress());
		assertEquals("1.00x", value.getText().toString());
		// The screen is 275 * 1.16 px wide for the LEDs, so 1.1 fits and the top step 1.2 does not.
		assertEquals(12, slider.getMax());
		slider.setProgress(11);
		assertEquals("1.10x", value.getText().toString());
		// Each slider move is stored at once, before the dialog closes.
		assertEquals(11, PreferenceTools.getPreference(mContext, "pref_zoom", 0));
		assertFalse(Preferences.isLedsMaximized(mContext));
		// The top step, one past the largest zoom that fits, reads as Maximized and also renames
		// the list title.
		slider.setProgress(12);
		assertEquals("Maximized", value.getText().toString());
		assertEquals("Zoom: Maximized", title(screen, "pref_zoom"));
		assertTrue(Preferences.isLedsMaximized(mContext));
	}

	@Test
	@Config(qualifiers = "w3000dp-h3000dp")
	public void zoomSliderKeepsAStoredValueAboveOneHundred()
	{
		// The screen fits zoom 10.9, so the slider's top is 110.
		PreferenceTools.setPreference(mContext, "pref_zoom", 105);
		tap(openScreen(), "pref_zoom");
		SeekBar slider = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
		assertEquals(110, slider.getMax());
		// The stored 105 is kept as the progress, since it lies below the maximum of 110.
		assertEquals(105, slider.getProgress());
		assertEquals(105, PreferenceTools.getPreference(mContext, "pref_zoom", 0));
	}

	@Test
	public void settersAndGettersShareTheirKeys()
	{
		Preferences.setLedColor(mContext, Preferences.LEDCOLOR_ORANGE);
		Preferences.setHoursMode(mContext, Preferences.HOURSMODE_12H);
		Preferences.setDisplayMode(mContext, Preferences.DISPLAYMODE_HM);
		Preferences.setTouchAction(mContext, Preferences.TOUCHACTION_NONE);
		Preferences.setShowLeds(mContext, Preferences.SHOWLEDS_ONLYLIT);
		Preferences.setShowBorder(mContext, Preferences.SHOWBORDER_BLUE);
		assertEquals(Preferences.LEDCOLOR_ORANGE, Preferences.getLedColor(mContext));
		assertEquals(Preferences.LEDCOLOR_ORANGE, Preferences.getRealLedColor(mContext));
		assertEquals(Preferences.HOURSMODE_12H, Preferences.getHoursMode(mContext));
		assertEquals(Preferences.DISPLAYMODE_HM, Preferences.getDisplayMode(mContext));
		assertEquals(Preferences.TOUCHACTION_NONE, Preferences.getTouchAction(mContext));
		assertEquals(Preferences.SHOWLEDS_ONLYLIT, Preferences.getShowLeds(mContext));
		assertEquals(Preferences.SHOWBORDER_BLUE, Preferences.getShowBorder(mContext));
	}

	@Test
	public void randomColourResolvesToEachConcreteColour()
	{
		Preferences.setLedColor(mContext, Preferences.LEDCOLOR_RANDOM);
		// The array is indexed by colour value, so it has a slot for every value up to
		// LEDCOLOR_MAX.
		boolean[] seen = new boolean[Preferences.LEDCOLOR_MAX + 1];
		for (int i = 0; i < 500; i++)
		{
			// getRealLedColor resolves the stored random choice to a concrete colour on each call.
			seen[Preferences.getRealLedColor(mContext)] = true;
		}
		assertFalse(seen[Preferences.LEDCOLOR_RANDOM]);
		for (int color = Preferences.LEDCOLOR_MIN; color <= Preferences.LEDCOLOR_MAX; color++)
		{
			assertTrue(seen[color]);
		}
	}

	@Test
	public void maximizedLedsDropBorderDigitalClockAndLearnerMode()
	{
		Preferences.setShowBorder(mContext, Preferences.SHOWBORDER_BLUE);
		PreferenceTools.setPreference(mContext, "pref_digitalclocks", "2");
		PreferenceTools.setPreference(mContext, "pref_learnermode", true);
		// The default zoom is the largest that fits, not maximized.
		assertFalse(Preferences.isLedsMaximized(mContext));
		assertEquals(Preferences.SHOWBORDER_BLUE, Preferences.getShowBorder(mContext));
		assertEquals(Preferences.DIGITALCLOCK_HEXADECIMAL, Preferences.getDigitalClock(mContext));
		assertTrue(Preferences.getLearnerMode(mContext));
		// Zoom 12 is the maximized step on this default screen, as the slider test shows. Once it
		// is stored, the getters report no border, no digital clock and learner mode off, even
		// though those were set above.
		PreferenceTools.setPreference(mContext, "pref_zoom", 12);
		assertTrue(Preferences.isLedsMaximized(mContext));
		assertEquals(Preferences.SHOWBORDER_NONE, Preferences.getShowBorder(mContext));
		assertEquals(Preferences.DIGITALCLOCK_NONE, Preferences.getDigitalClock(mContext));
		assertFalse(Preferences.getLearnerMode(mContext));
	}
}
