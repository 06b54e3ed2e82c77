/*
 * Helpers for a preference screen that look up a preference by key, pass its title and its current
 * value's text to Tools.addTextAfter, and attach a listener that does the same for each new value.
 * They need the screen already loaded, and the key must name a preference of the type it is cast
 * to.
 */
package vallevo.android.preference;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import vallevo.android.Tools;

public class PreferenceActivityEx
	extends
	PreferenceActivity
{
	
	protected void setListPrefs( final String prefname , final int prefdefault )
	{
		// Turns the number into text, e.g. 3 becomes "3", to match the string values a
		// ListPreference stores.
		setListPrefs( prefname , Integer.toString( prefdefault ) );
	}
	
	protected void setListPrefs( final String prefname , final String prefdefault )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		final ListPreference pref = (ListPreference) getPreferenceScreen().findPreference( prefname );
		
		// findIndexOfValue gives -1 when the stored string is not one of the entry values; then
		// the title and selection stay unchanged.
		int index = pref.findIndexOfValue( prefs.getString( prefname , prefdefault ) );
		if ( index != -1 )
		{
			pref.setTitle( Tools.addTextAfter( pref.getTitle() , ":" , " " , pref.getEntries()[index] ) );
			pref.setValueIndex( index );
		}
		
		pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference preference , Object newValue )
			{
				int index = pref.findIndexOfValue( newValue.toString() );
				if ( index != -1 )
					pref.setTitle( Tools.addTextAfter( pref.getTitle() , ":" , " " , pref.getEntries()[index] ) );
				
				// Returning true lets the new value be saved.
				return true;
			}
		} );
	}
	
	protected void setSliderPrefs( final String prefname )
	{
		final SliderPreference pref = (SliderPreference) getPreferenceScreen().findPreference( prefname );
		// Loads the persisted value first so that getText below shows it rather than zero.
		pref.initValue();
		
		pref.setTitle( Tools.addTextAfter( pref.getTitle() , ":" , " " , pref.getText() ) );
		
		pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference preference , Object newValue )
			{
				// The cast holds because SliderPreference reports each change as an Integer.
				pref.setTitle( Tools.addTextAfter( pref.getTitle() , ":" , " " , pref.getText( ( Integer ) newValue ) ) );
				return true;
			}
		} );
	}
	
	protected void setCheckboxPrefs( final String prefname , final Preference.OnPreferenceChangeListener listener )
	{
		final CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference( prefname );
		pref.setOnPreferenceChangeListener( listener );
	}
}
