package vallevo.android.nibbletime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import vallevo.android.Tools;
import vallevo.android.preference.PreferenceActivityEx;
import vallevo.android.preference.PreferenceTools;
import vallevo.android.preference.SliderPreference;

/**
 * Preferences screen extension handling Preferences.
 */
 public class Preferences extends PreferenceActivityEx {
    /**
     *
     * All preferences we have. They are also listed as a resource array.
     *
     */

     /** Touch action preference */
     public static final int TOUCHACTION_NONE=0;
     public static final int TOUCHACTION_ALARMS=1;
     public static final int TOUCHACTION_PREFERENCES=2;

     /** Colors preference */
     public static final int LEDCOLOR_MIN=1;
     /**
      * RANDOM lies outside LEDCOLOR_MIN..LEDCOLOR_MAX. Only 1..7 name concrete colors.
      */
     public static final int LEDCOLOR_RANDOM=0;
     public static final int LEDCOLOR_RED=1;
     public static final int LEDCOLOR_BLUE=2;
     public static final int LEDCOLOR_PURPLE=3;
     public static final int LEDCOLOR_GREEN=4;
     public static final int LEDCOLOR_ORANGE=5;
     public static final int LEDCOLOR_YELLOW=6;
     public static final int LEDCOLOR_WHITE=7;
     /**
      * The random pick reaches every color up to this value, so a new color must raise it.
      */
     public static final int LEDCOLOR_MAX=7;

     /** Hours mode preference */
     public static final int HOURSMODE_24H=1;
     public static final int HOURSMODE_12H=2;

     /** Digital clock preference */
     public static final int DIGITALCLOCK_NONE=0;
     public static final int DIGITALCLOCK_DECIMAL=1;
     public static final int DIGITALCLOCK_HEXADECIMAL=2;
     public static final int DIGITALCLOCK_OCTAL=3;

     /** Show leds preference */
     public static final int SHOWLEDS_ALWAYS=0;
     public static final int SHOWLEDS_ONLYUSED=1;
     public static final int SHOWLEDS_ONLYLIT=2;
     public static final int SHOWLEDS_ONLYNOTLIT=3;

     /** Display mode */
     public static final int DISPLAYMODE_HHMMSS=0;
     public static final int DISPLAYMODE_HHMM=1;
     public static final int DISPLAYMODE_HMS=2;
     public static final int DISPLAYMODE_HM=3;

     /** Show borders preference */
     public static final int SHOWBORDER_NONE=0;
     public static final int SHOWBORDER_BLUE=1;

     /** Prevent sleep preference */
     public static final int PREVENTSLEEP_NEVER=0;
     public static final int PREVENTSLEEP_ALWAYS=1;
     public static final int PREVENTSLEEP_ONLYONAC=2;


    /**
     * Set the screen orientation from the preferences
     *
     * @param activity
     */
    public static void setScreenOrientation(Activity activity) {
	Tools.setScreenOrientation(activity, getOrientation(activity));
    }

    /**
     * Set led color
     *
     * @param ctx Context
     * @param color Led color
     */
    public static void setLedColor(Context ctx, int color) {
	setLedColor(PreferenceManager.getDefaultSharedPreferences(ctx), color);
    }

    /**
     * Set led color
     *
     * @param sp shared preferences
     * @param color Led color
     */
    public static void setLedColor(SharedPreferences sp, int color) {
	// List preferences keep their values as strings, so the int is written as text and the getters
	// parse it back.
	PreferenceTools.setPreference(sp, "pref_colors", Integer.toString(color));
    }

    /**
     * Set hours mode
     *
     * @param ctx Context
     * @param mode hours mode
     */
     public static void setHoursMode(Context ctx, int mode) {
	setHoursMode(PreferenceManager.getDefaultSharedPreferences(ctx), mode);
    }

    /**
     * Set hours mode
     *
     * @param sp shared preferences
     * @param mode hours mode
     */
    public static void setHoursMode(SharedPreferences sp, int mode) {
	PreferenceTools.setPreference(sp, "pref_hoursmodes", Integer.toString(mode));
    }

    /**
     * Set display mode
     *
     * @param ctx Context
     * @param display display mode
     */
     public static void setDisplayMode(Context ctx, int display) {
	setDisplayMode(PreferenceManager.getDefaultSharedPreferences(ctx), display);
    }

    /**
     * Set display mode
     *
     * @param sp shared preferences
     * @param display display mode
     */
    public static void setDisplayMode(SharedPreferences sp, int display) {
	PreferenceTools.setPreference(sp, "pref_displaymodes", Integer.toString(display));
    }

    /**
     * Set touch action
     *
     * @param ctx Context
     * @param action touch action
     */
     public static void setTouchAction(Context ctx, int action) {
	setTouchAction(PreferenceManager.getDefaultSharedPreferences(ctx), action);
    }

    /**
     * Set touch action
     *
     * @param sp shared preferences
     * @param action touch action
     */
    public static void setTouchAction(SharedPreferences sp, int action) {
	PreferenceTools.setPreference(sp, "pref_touchactions", Integer.toString(action));
    }

    /**
     * Set show leds
     *
     * @param ctx Context
     * @param leds show led mode
     */
     public static void setShowLeds(Context ctx, int leds) {
	setShowLeds(PreferenceManager.getDefaultSharedPreferences(ctx), leds);
    }

    /**
     * Set show leds
     *
     * @param sp shared preferences
     * @param leds show led mode
     */
    public static void setShowLeds(SharedPreferences sp, int leds) {
	PreferenceTools.setPreference(sp, "pref_showleds", Integer.toString(leds));
    }

    /**
     * Set show border
     *
     * @param ctx Context
     * @param border show border mode
     */
     public static void setShowBorder(Context ctx, int border) {
	setShowBorder(PreferenceManager.getDefaultSharedPreferences(ctx), border);
    }

    /**
     * Set show border
     *
     * @param sp shared preferences
     * @param border show border mode
     */
    public static void setShowBorder(SharedPreferences sp, int border) {
	PreferenceTools.setPreference(sp, "pref_showborders", Integer.toString(border));
    }





    /** Get orientation preference */
    public static int getOrientation(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The value is stored as a string and parsed, so a non-numeric stored value throws
		// NumberFormatException. The default must match the one given in onStart.
		return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_orientations", Integer.toString(ActivityInfo.SCREEN_ORIENTATION_SENSOR)));
    }

    /** Get color preference */
    public static int getLedColor(Context ctx) {
	return getLedColor(PreferenceManager.getDefaultSharedPreferences(ctx));
    }

    /** Get color preference */
    public static int getLedColor(SharedPreferences sp) {
	// Returns RANDOM unresolved. Use getRealLedColor for a concrete color.
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_colors", Integer.toString(LEDCOLOR_RANDOM)));
    }

    /**
     * Get real color preference
     *
     * @param ctx Context
     *
     */
    public static int getRealLedColor(Context ctx) {
	return getRealLedColor(PreferenceManager.getDefaultSharedPreferences(ctx));
    }


    /**
     * Get real color preference
     *
     * @param sp shared preferences
     *
     */
    public static int getRealLedColor(SharedPreferences sp) {
	int color=getLedColor(sp);
	// A stored RANDOM is resolved again on every call, so two calls can return different colors.
	if(color==Preferences.LEDCOLOR_RANDOM)
	    color=(int)((LEDCOLOR_MAX)*Math.random())+Preferences.LEDCOLOR_MIN;
	return color;
    }

    /** Get zoom level preference */
    public static float getZoom(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	// Zoom is stored as an int in tenths. The default truncates ten times the maximum zoom, e.g.
	// 2.35 gives 23, read back as 2.3, which is not above the maximum.
	return (float)PreferenceTools.getPreference(sp, "pref_zoom", (int)(10*NibbleTimeImage.getMaximumZoom(ctx)))/10;
    }

    /** Get hours mode preference */
    public static int getHoursMode(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_hoursmodes", Integer.toString(HOURSMODE_24H)));
    }

    /** Get display mode preference */
    public static int getDisplayMode(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_displaymodes", Integer.toString(DISPLAYMODE_HHMMSS)));
    }

    /** Get touch action preference */
    public static int getTouchAction(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_touchactions", Integer.toString(TOUCHACTION_ALARMS)));
    }

    /** Get digital clock preference */
    public static int getDigitalClock(Context ctx) {
	// No digital clock if the LEDs are maximized
	if(isLedsMaximized(ctx)) return DIGITALCLOCK_NONE;
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_digitalclocks", Integer.toString(DIGITALCLOCK_NONE)));
    }

    /** Get prevent sleep preference */
    public static int getPreventSleep(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_preventsleeps", Integer.toString(PREVENTSLEEP_NEVER)));
    }


    /** Get show leds preference */
    public static int getShowLeds(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_showleds", Integer.toString(SHOWLEDS_ALWAYS)));
    }


    /** Get show border preference */
    public static int getShowBorder(Context ctx) {
	// Returns SHOWBORDER_NONE when maximized, whatever is stored.
	if(isLedsMaximized(ctx)) return SHOWBORDER_NONE;
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return Integer.parseInt(PreferenceTools.getPreference(sp, "pref_showborders", Integer.toString(SHOWBORDER_NONE)));
    }


    /** Get learner mode preference */
    public static boolean getLearnerMode(Context ctx) {
	// No learner mode if the LEDs are maximized
	if(isLedsMaximized(ctx)) return false;
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return PreferenceTools.getPreference(sp, "pref_learnermode", false);
    }


    /** Get hide ad preference */
    public static boolean getHideAd(Context ctx) {
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	return PreferenceTools.getPreference(sp, "pref_hidead", false);
    }

    /** Gets if the LEDs are so big that truncate the screen */
    public static boolean isLedsMaximized(Context ctx) {
		// True only when the slider sits past the maximum zoom. The slider limit is one tenth
		// above it, e.g. maximum 2.3 allows 24, read as 2.4.
		return getZoom(ctx)>NibbleTimeImage.getMaximumZoom(ctx);
    }




/** Begin Preferences object */
    /** Activity built basing on xml data */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
	// Applies the zoom limit as soon as the preference screen is loaded from XML.
	setMaxZoomPref();
    }

    /** Sets the maximum zoom preference */
    private void setMaxZoomPref() {
	SliderPreference pref=((SliderPreference)getPreferenceScreen().findPreference("pref_zoom"));
	// One step beyond the maximum zoom. Maximum 2.35 gives (int)24.5 = 24, so the top position
	// reads 2.4 and counts as maximized.
	pref.setMax((int)(10*(0.1+NibbleTimeImage.getMaximumZoom(this))));
    }

    /** Must adjust the preferences values according with actual preferences */
    @Override
    protected void onStart() {
	super.onStart();

	// Checks list preferences
	setListPrefs("pref_colors", LEDCOLOR_RANDOM);
	setListPrefs("pref_orientations", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	setListPrefs("pref_hoursmodes", HOURSMODE_24H);
	setListPrefs("pref_touchactions", TOUCHACTION_ALARMS);
	setListPrefs("pref_digitalclocks", DIGITALCLOCK_NONE);
	setListPrefs("pref_showborders", SHOWBORDER_NONE);
	setListPrefs("pref_preventsleeps", PREVENTSLEEP_NEVER);

	// Check slider preference
	setSliderPrefs("pref_zoom");
	// Runs after setSliderPrefs, so the limit derived from the current maximum zoom is the last
	// one applied.
	setMaxZoomPref();

	// Set the listener for the hide ads preference, so we can explain to the user
	// about the pro version
	final Preferences preferences = this;
	setCheckboxPrefs("pref_hidead", new Preference.OnPreferenceChangeListener() {
	    // Listener for the hide ads preference
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The dialog appears only when the box is being checked, not when it is cleared.
		if("pref_hidead".equals(preference.getKey()) && "true".equals(newValue.toString())) {
		    AlertDialog d=new AlertDialog.Builder(preferences)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.text_hideads)
			.setMessage(R.string.text_puff)
			.setPositiveButton(R.string.text_close, null)
			.create();
		    d.show();
		    // Called after show(), when the dialog's message view exists to be found.
		    Tools.createClickableLinks((TextView)d.findViewById(android.R.id.message), "Nibble Time Pro", "http://market.android.com/details?id=vallevo.android.nibbletimepro");
		}
		// Always true, so the change is kept. The dialog only informs and cannot veto it.
		return true;
	    }
	});
    }
}
