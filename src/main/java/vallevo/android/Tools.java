package vallevo.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools 
{
	/**
	 * Static method to test the compatibility of the current SDK version 
	 * with the requested SDK version.
	 * @param androidVersion Requested android version.
	 * @return True if android version is compatible.
	 */
	public static boolean checkCompatibility(int androidVersion)
	{
		// Build.VERSION.SDK is a string field, so it is parsed here; a value that is not a plain
		// integer makes parseInt throw NumberFormatException.
		int androidSDKVersion = Integer.parseInt(Build.VERSION.SDK);
		return (androidSDKVersion >= androidVersion);
	}

	public static int getScreenOrientation(Context context)
	{
		return context.getResources().getConfiguration().orientation;
	}
	
	public static void setScreenOrientation(Activity activity, int orientation)
	{
		if( activity.getRequestedOrientation() != orientation)
		{
			activity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * Fetch a String Resource from XML
	 * @param context Application context.
	 * @param textfromxml Text from XML, could be a Resource.
	 * @return Resolved String from Resource, or blank if failed.
	 */
	public static String getTextFromResource(Context context, String textfromxml)
	{
		String value = null;
		// A null input returns null, not a blank string.
		if( textfromxml == null)
		{
			// Do nothing.
		}
		else if (textfromxml.startsWith("@"))
		{
			try
			{
				// Only the "@<decimal id>" form resolves, e.g. "@2131034112". A non-numeric suffix
				// such as "@string/name", or an id with no string resource, makes this return "".
				String resourceString = textfromxml.substring(1);
				int resourceID = Integer.parseInt(resourceString);
				value = context.getResources().getString(resourceID);
			}
			catch (Exception e)
			{
				value = "";
			}
		}
		else
		{
			value = textfromxml;
		}
		return value;
	}
	
	/**
	 * Method to add a text string after another string.
	 * @param text Text to append to.
	 * @param find String to look for in the text.
	 * @param insert String to add immediately after search string found in text.
	 */
	public static String addTextAfter(CharSequence text, CharSequence find, CharSequence insert, CharSequence append)
	{
		String value = text.toString();
		// Only the first occurrence of find counts, and everything after it in text is dropped.
		// For example, text "a=1;b=2" with find "a=", insert "X" and append "Y" gives "a=XY". With
		// no match, text comes back unchanged.
		int i = value.indexOf(find.toString(), 0);
		if( i > -1)
		{
			value = value.substring(0, i+ find.length()).concat(insert.toString()).concat(append.toString());
		}
		return value;
	}
	
	 /**
	 * Randomize an integer number up to a maximum
	 * @param max Maximum number to return
	 * @return Random number between 0 and 'max'
	 */
	public static int randomize(int max)
	{
		// The result can be 0 through max inclusive, and the two ends are half as likely as values
		// between them. For max 2, 0 covers [0,0.5), 1 covers [0.5,1.5) and 2 covers [1.5,2),
		// which is 25%, 50% and 25%.
		return (int) Math.round(Math.random() * max);
	}
	
	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param dpi Integer value to scale by the display density
	 * @return integer based on the screen dpi scale factor
	*/
	public static int getScaledValue(Context context, int dpi)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g. 7
		// at density 1.5 gives 10.5 + 0.5 = 11. Negative results truncate toward zero instead: -7
		// gives -10.
		return (int) (dpi * scale + 0.5f);
	}
	
	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param dpi float value to scale by the display density
	 * @return float based on the screen dpi scale factor
	*/
	public static float getScaledValue(Context context, float dpi)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// No rounding here: 10 at density 2.0 gives 20.0.
		return dpi * scale;
	}

	
	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param point Point value to scale by the display density
	 * @return Point based on the screen dpi scale factor
	*/
	public static Point getScaledPoint(Context context, Point point)
	{
		// The argument is changed in place and the same object is returned. Passing one instance
		// twice scales it twice.
		point.x = getScaledValue(context, point.x);
		point.y = getScaledValue(context, point.y);
		return point;
	}

	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param point PointF value to scale by the display density
	 * @return PointF based on the screen dpi scale factor
	*/
	public static PointF getScaledPoint(Context context, PointF point)
	{
		point.x = getScaledValue(context, point.x);
		point.y = getScaledValue(context, point.y);
		return point;
	}

	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param rect Rectangle value to scale by the display density
	 * @return Rect based on the screen dpi scale factor
	*/
	public static Rect getScaledRect(Context context, Rect rect)
	{
		rect.left = getScaledValue(context, rect.left);
		rect.top = getScaledValue(context, rect.top);
		rect.right = getScaledValue(context, rect.right);
		rect.bottom = getScaledValue(context, rect.bottom);
		return rect;
	}

	/**
	 * Scale a static dpi value to the appropriate device.
	 * @param context Application context for resources
	 * @param rect RectF value to scale by the display density
	 * @return RectF based on the screen dpi scale factor
	*/
	public static RectF getScaledRectF(Context context, RectF rect)
	{
		rect.left = getScaledValue(context, rect.left);
		rect.top = getScaledValue(context, rect.top);
		rect.right = getScaledValue(context, rect.right);
		rect.bottom = getScaledValue(context, rect.bottom);
		return rect;
	}

	/**
	 * Make the text clickable to the passed in reference where regex is found
	 * @param text The TextView that the links will be placed on.
	 * @param regex Pattern marking where inside the text the link will be added.
	 * @param replace The link target URL.
	 * @return TextView with links.
	 */
	public static TextView createClickableLinks(TextView text, final String regex, final String replace)
	{
		text.setLinkTextColor(Color.YELLOW);
		// Without LinkMovementMethod the linked spans would not react to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// The empty scheme and the transform filter make every match link to replace, whatever
		// text matched. The null match filter accepts every match.
		Linkify.addLinks(text, Pattern.compile(regex), "", null, new Linkify.TransformFilter() {
		    public final String transformUrl(final Matcher match, String url) {
		        return replace;
		    }
		});
		return text;
	}
	
	/**
	 * Static method to create time stamp in milliseconds.
	 * @return timestamp in milliseconds.
	 */
	public static long getTimeStampMillis()
	{
		// Wall-clock time, the time the clock shows, so multiples of 1000 fall on its seconds.
		return System.currentTimeMillis();
	}
}
