/*
 * Static getters and setters for int, boolean, float and String preferences. Each type has one
 * overload taking a Context, which resolves the default SharedPreferences, and one taking the
 * SharedPreferences directly. Getters fall back to the given default, and setters do nothing, when
 * the underlying call throws, so no exception reaches the caller.
 */
package vallevo.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceTools
{
	
	//
	// Integer
	//
	
	public static int getPreference( final Context context , final String name , final int defaultValue )
	{
		return getPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static int getPreference( final SharedPreferences prefs , final String name , final int defaultValue )
	{
		// Preset to the default so that a throw, such as the ClassCastException SharedPreferences
		// raises when the key holds another type, still returns it; e.g. a key saved as a String
		// and read here yields defaultValue.
		int result = defaultValue;
		try
		{
			result = prefs.getInt( name , defaultValue );
		}
		catch ( Exception ex ) {}
		return result;
	}
	
	public static void setPreference( final Context context , final String name , final int defaultValue )
	{
		setPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	/**
	 * The value stored is defaultValue itself.
	 */
	public static void setPreference( final SharedPreferences prefs , final String name , final int defaultValue )
	{
		try
		{
			// commit writes to storage before returning; its boolean result is discarded and any
			// exception is swallowed, so the caller gets no signal either way.
			prefs.edit().putInt( name , defaultValue ).commit();
		}
		catch ( Exception ex ) {}
	}
	
	//
	// Boolean
	//
	
	
	public static boolean getPreference( final Context context , final String name , final boolean defaultValue )
	{
		return getPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static boolean getPreference( final SharedPreferences prefs , final String name , final boolean defaultValue )
	{
		// Same fallback rule as the int getter: a stored value of another type yields
		// defaultValue.
		boolean result = defaultValue;
		try
		{
			result = prefs.getBoolean( name , defaultValue );
		}
		catch ( Exception ex ) {}
		return result;
	}
	
	
	public static void setPreference( final Context context , final String name , final boolean defaultValue )
	{
		setPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static void setPreference( final SharedPreferences prefs , final String name , final boolean defaultValue )
	{
		try
		{
			// Writes and commits in one step; each setter opens its own editor, so setting several
			// keys means one commit per key.
			prefs.edit().putBoolean( name , defaultValue ).commit();
		}
		catch ( Exception ex ) {}
	}
	
	//
	// Float
	//
	
	
	public static float getPreference( final Context context , final String name , final float defaultValue )
	{
		return getPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static float getPreference( final SharedPreferences prefs , final String name , final float defaultValue )
	{
		// A key holding an int rather than a float also throws here, so the default comes back.
		float result = defaultValue;
		try
		{
			result = prefs.getFloat( name , defaultValue );
		}
		catch ( Exception ex ) {}
		return result;
	}
	
	
	public static void setPreference( final Context context , final String name , final float defaultValue )
	{
		setPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static void setPreference( final SharedPreferences prefs , final String name , final float defaultValue )
	{
		try
		{
			prefs.edit().putFloat( name , defaultValue ).commit();
		}
		catch ( Exception ex ) {}
	}
	
	//
	// String
	//
	
	
	public static String getPreference( final Context context , final String name , final String defaultValue )
	{
		return getPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static String getPreference( final SharedPreferences prefs , final String name , final String defaultValue )
	{
		// A null default is allowed and is returned when the key is absent.
		String result = defaultValue;
		try
		{
			result = prefs.getString( name , defaultValue );
		}
		catch ( Exception ex ) {}
		return result;
	}
	
	
	public static void setPreference( final Context context , final String name , final String defaultValue )
	{
		setPreference( PreferenceManager.getDefaultSharedPreferences( context ) , name , defaultValue );
	}
	
	
	public static void setPreference( final SharedPreferences prefs , final String name , final String defaultValue )
	{
		try
		{
			prefs.edit().putString( name , defaultValue ).commit();
		}
		catch ( Exception ex ) {}
	}
	
	
	
}
