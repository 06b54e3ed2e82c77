/*
 * Checks that PreferenceTools stores and reads ints, strings, floats and booleans through either a
 * Context or a SharedPreferences, with both reaching the default shared preferences. It also
 * checks that a read with a default of another type, or of a missing key, returns that default.
 */
package vallevo.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceToolsTest
{
	@Test
	public void typedValuesRoundTripAndMistypedOrMissingKeysGiveTheDefault()
	{
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PreferenceTools.setPreference(context, "number", 7);
		PreferenceTools.setPreference(prefs, "text", "5");
		PreferenceTools.setPreference(prefs, "fraction", 0.25f);
		PreferenceTools.setPreference(context, "flag", false);
		assertEquals(7, PreferenceTools.getPreference(context, "number", 1));
		assertEquals("5", PreferenceTools.getPreference(context, "text", "x"));
		assertEquals(0.25f, PreferenceTools.getPreference(context, "fraction", 1f), 0f);
		assertEquals(false, PreferenceTools.getPreference(context, "flag", true));
		// The string "5" is not parsed, so read as an int it gives the default 1. Likewise, the
		// int 7 read as a boolean, float or string gives those defaults.
		assertEquals(1, PreferenceTools.getPreference(prefs, "text", 1));
		assertTrue(PreferenceTools.getPreference(prefs, "number", true));
		assertEquals(1f, PreferenceTools.getPreference(prefs, "number", 1f), 0f);
		assertEquals("x", PreferenceTools.getPreference(prefs, "number", "x"));
		assertEquals(3, PreferenceTools.getPreference(prefs, "missing", 3));
	}
}
