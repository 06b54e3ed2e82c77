package vallevo.android.nibbletime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class NibbleTools
{
	// Known alarm clock activities to try when no SET_ALARM handler exists.
	private static final String[] POSSIBLEALARMPROVIDERS = new String[] {
		"com.android.deskclock.AlarmClock",
		"com.android.alarmclock.AlarmClock",
		"com.sec.android.app.clockpackage.ClockPackage",
		"com.htc.android.worldclock.WorldClockTabControl",
		"com.motorola.blur.alarmclock.AlarmClock"
	};
	private static final String ACTION_SET_ALARM = "android.intent.action.SET_ALARM";
	
	/**
	 * Find and confirm that there is an appropriate intent available to launch the Alarm Clock.
	 * @param context Application context
	 * @return Completed Intent, or NULL if not valid.
	 */
	public static Intent findStockAlarmIntent(Context context ) 
	{
		PackageManager mgr = context.getPackageManager();
		Intent intent = new Intent(ACTION_SET_ALARM);
		// MATCH_DEFAULT_ONLY matches only activities that startActivity could launch with this
		// intent.
		ResolveInfo resolved = mgr.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if( resolved == null)
		{
			intent = new Intent();
			for( String possiblealarmprovider : POSSIBLEALARMPROVIDERS)
			{
				intent.setAction(Intent.ACTION_MAIN);
				// The package is the class name up to its last dot, e.g.
				// "com.android.deskclock.AlarmClock" gives "com.android.deskclock".
				String packagename = possiblealarmprovider.substring(0, possiblealarmprovider.lastIndexOf('.'));
				intent.setClassName(packagename, possiblealarmprovider);		
				resolved = mgr.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if( resolved != null)
				{
					break;
				}
			}
		}
		// If neither SET_ALARM nor any listed activity resolves, the caller gets null.
		if( resolved == null)
		{
			intent = null;
		}
		return intent;
	}
 	
	/**
	 * Find and confirm an appropriate pending intent to launch the Alarm Clock.
	 * @param context Application context
	 * @return Pending Intent. NULL if not ok.
	 */
	public static PendingIntent findStockAlarmPendingIntent(Context context) 
	{
		PendingIntent pendingintent = null;
		Intent intent = findStockAlarmIntent(context);
		if( intent != null)
		{
			// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls share one
			// PendingIntent, updated with the latest intent's extras.
			pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingintent;
	}
	
}
