/*
 * Checks how NibbleTools finds an alarm activity. With none installed, both the intent and its
 * PendingIntent are null. Once a known alarm activity answering ACTION_MAIN is registered, the
 * intent names that component with ACTION_MAIN.
 */
package vallevo.android.nibbletime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NibbleToolsTest
{
	@Test
	public void alarmIntentFallsBackToAKnownAlarmActivity()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The fresh package manager knows no alarm activity, so both lookups return null rather
		// than throwing.
		assertNull(NibbleTools.findStockAlarmIntent(context));
		assertNull(NibbleTools.findStockAlarmPendingIntent(context));
		ComponentName clock = new ComponentName("com.android.alarmclock", "com.android.alarmclock.AlarmClock");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock, new IntentFilter(Intent.ACTION_MAIN));
		Intent intent = NibbleTools.findStockAlarmIntent(context);
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(clock, intent.getComponent());
		assertNotNull(NibbleTools.findStockAlarmPendingIntent(context));
	}
}
