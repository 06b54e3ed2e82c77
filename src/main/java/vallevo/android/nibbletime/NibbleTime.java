/*
 * An Activity that shows the binary clock view, feeds it the stored preferences and decides
 * whether the screen may sleep. The view receives preferences in onCreate and again whenever the
 * preferences screen returns, through updatePrefs. Keeping the screen awake depends on the sleep
 * preference and on the plug state. The plug state comes from a battery broadcast receiver that is
 * registered in onResume and unregistered in onPause. Taps and the options menu open either the
 * preferences screen or an alarm clock activity, and orientation changes are passed to the view
 * unless the preferences screen is open.
 */
package vallevo.android.nibbletime;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import vallevo.android.Tools;

/**
 * Main Activity to paint the binary clock
 */
public class NibbleTime extends Activity
{
	/**
	 * Set when the preferences activity is launched and cleared when its result arrives, so
	 * onConfigurationChanged ignores rotations caused while that screen is showing.
	 */
	private boolean mInPreferences = false;
	private NibbleTimeView mBinaryClockView;
	/**
	 * Last plug state seen from a battery broadcast; it only matters when the sleep preference is
	 * PREVENTSLEEP_ONLYONAC.
	 */
	private boolean mPowerConnected = false;

	/**
	 * Stores the state and reapplies the keep-screen rule at once, so plugging in or out takes
	 * effect without waiting for a preference change.
	 */
	protected void setPowerConnected(boolean connected)
	{
		mPowerConnected = connected;
		setKeepScreenState();
	}

	protected void setKeepScreenState()
	{
		// The screen stays on always, or only while power is connected; any other value lets it
		// sleep.
		mBinaryClockView.setKeepScreenOn ((Preferences.getPreventSleep(this) == Preferences.PREVENTSLEEP_ALWAYS) || ((Preferences.getPreventSleep(this) == Preferences.PREVENTSLEEP_ONLYONAC) && mPowerConnected));
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
	    @Override
		public void onReceive(Context context, Intent intent)
		{
	    	if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) )
	    	{
	    		// A plugged extra above zero means some power source is attached; a missing extra
	    		// defaults to 0 and counts as unplugged.
	    		setPowerConnected ( intent.getIntExtra("plugged", 0) > 0);
	    	}
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mBinaryClockView = (NibbleTimeView) findViewById(R.id.binaryclockview);
        updatePrefs();
    }
    
    @Override
	protected void onDestroy()
    {
		super.onDestroy();
    }
    
    @Override
	protected void onResume()
    {
		super.onResume();
		registerReceiver(mIntentReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Registering a null receiver returns the current sticky battery intent, so the plug state
		// is known right away instead of at the next broadcast; it can be null.
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if( intent != null)
		{
    		setPowerConnected ( intent.getIntExtra("plugged", 0) > 0);
		}
	}

	@Override
    protected void onPause()
    {
		super.onPause();
    	// Clears keep-on so the screen may sleep while the activity is in the background; onResume
    	// reapplies the rule through setPowerConnected.
    	mBinaryClockView.setKeepScreenOn(false);
		unregisterReceiver(mIntentReceiver);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		// Only ACTION_UP acts, so a tap triggers once. Any other touch action consumes the tap
		// without action.
		if( event.getAction() == MotionEvent.ACTION_UP)
		{
			result = true;
			switch( Preferences.getTouchAction(this))
			{
				case Preferences.TOUCHACTION_PREFERENCES:
					mInPreferences = true;
					Intent preferencesActivity = new Intent(this, Preferences.class);
					// Request codes reuse the menu ids, so onActivityResult can recognise the
					// return from preferences.
					startActivityForResult(preferencesActivity, MENU_PREFERENCES);
					break;
				case Preferences.TOUCHACTION_ALARMS:
					Intent alarmActivity = NibbleTools.findStockAlarmIntent(this);
					// findStockAlarmIntent returns null when no alarm activity resolves; the tap
					// then does nothing but is still reported as handled.
					if (alarmActivity != null)
					{
						this.startActivityForResult(alarmActivity, MENU_SETALARM);
					}
					break;
				default:
					break;
			}
		}
		return result;
	}

    /**
     * These values serve as menu item ids, activity request codes and the dialog id, so they must
     * stay distinct.
     */
    private static final int MENU_ABOUT = 1;
    private static final int MENU_PREFERENCES = 2;
    private static final int DIALOG_ABOUT = 3;
    private static final int MENU_SETALARM = 4;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_SETALARM, 0, R.string.menu_setalarm).setIcon(android.R.drawable.ic_menu_my_calendar);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
        switch (item.getItemId())
    	{
	    	case MENU_ABOUT:
	    		showDialog(DIALOG_ABOUT);
		    	break;
	        case MENU_PREFERENCES:
	    		mInPreferences = true;
	    		Intent preferencesActivity = new Intent(this, Preferences.class);
	    		startActivityForResult(preferencesActivity, MENU_PREFERENCES);
	    		break;
	        case MENU_SETALARM:
	        	Intent intent = NibbleTools.findStockAlarmIntent(this);
	        	if (intent != null)
	        	{
	         		this.startActivityForResult(intent, MENU_SETALARM);
	         	}
	        	break;
        	default:
    			// Unknown items return false so the framework can handle them.
    			result = false;
		}
    	return result;
	}

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode)
    	{
	    	// Only the preferences return is acted on, whatever its resultCode; the alarm result
	    	// is ignored.
	    	case MENU_PREFERENCES:
	    		mInPreferences = false;
	    		updatePrefs();
	    		break;
    	}
    }

    private void updatePrefs()
    {
		// Each setter only stores a value; updateVisual then passes them to the running renderer,
		// or the renderer reads them when it starts.
		Preferences.setScreenOrientation(this);
		mBinaryClockView.setLedColor(Preferences.getLedColor(this));
		mBinaryClockView.setDigitalClock(Preferences.getDigitalClock(this));
		mBinaryClockView.setHoursMode(Preferences.getHoursMode(this));
		mBinaryClockView.setDisplayMode(Preferences.getDisplayMode(this));
		// Orientation comes from the current configuration, after Preferences.setScreenOrientation
		// has requested one.
		mBinaryClockView.setOrientation(Tools.getScreenOrientation(this));
		mBinaryClockView.setShowLeds(Preferences.getShowLeds(this));
		mBinaryClockView.setShowBorder(Preferences.getShowBorder(this));
		mBinaryClockView.setLearnerMode(Preferences.getLearnerMode(this));
		mBinaryClockView.setAds(!Preferences.getHideAd(this));
		if( Preferences.isLedsMaximized(this))
		{
			mBinaryClockView.setZoom(NibbleTimeView.MAXIMIZE_ZOOM);
		}
		else
		{
			mBinaryClockView.setZoom(Preferences.getZoom(this));
		}
		
		mBinaryClockView.updateVisual();

		// Runs after the preferences reload because the sleep preference may have changed; it uses
		// the last known plug state.
		setKeepScreenState();

		AdView ad = (AdView) findViewById(R.id.ad);
		// GONE removes the ad from the layout instead of leaving an empty space.
		ad.setVisibility((Preferences.getHideAd(this)) ? View.GONE : View.VISIBLE);
    }

	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.about);
				dialog.setTitle(R.string.title_about);
				TextView logoText = (TextView)dialog.findViewById(R.id.logotext);
				logoText.setText(R.string.text_about);
				ImageView logoImage = (ImageView)dialog.findViewById(R.id.logo); 
				logoImage.setImageResource(R.drawable.icon);
				TextView learnerText = (TextView)dialog.findViewById(R.id.learnertext);
				learnerText.setText(R.string.text_learning);
				ImageView learnerImage = (ImageView)dialog.findViewById(R.id.learnerimage); 
				learnerImage.setImageResource(R.drawable.learning);
				TextView puffText = (TextView)dialog.findViewById(R.id.pufftext);
				puffText.setText(R.string.text_puff);
				Tools.createClickableLinks(puffText, "Nibble Time Pro", "http://market.android.com/details?id=vallevo.android.nibbletimepro"); 
				Button button = (Button)dialog.findViewById(R.id.button);
				button.setText(R.string.text_close);
				button.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view)
					{
						// dismissDialog keeps the dialog so a later showDialog reuses it without
						// calling onCreateDialog again.
						dismissDialog(DIALOG_ABOUT);
					}
				});
				break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rotations while preferences are open are skipped; updatePrefs re-reads the orientation
		// from the configuration when that screen returns.
		if( !mInPreferences)
		{
			if( newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE)
			{
				// Landscape maps to 0 and portrait to 1; other orientation values are ignored.
				mBinaryClockView.updateOrientation(0);
			}
			else if (newConfig.orientation ==  Configuration.ORIENTATION_PORTRAIT)
			{
				mBinaryClockView.updateOrientation(1);
			}
		}
	}
}
