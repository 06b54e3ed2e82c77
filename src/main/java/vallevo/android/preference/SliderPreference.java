/*
 * A dialog preference that edits an integer with a seek bar and shows the value as large text
 * above it. The constructor reads its settings from XML attributes in the app's own namespace.
 * Opening the dialog builds the views, loads the persisted value and binds it. Each slider move
 * updates the label, persists the value and notifies the change listener with an Integer. The
 * value lives in mValue, which the dialog, the text getters and initValue share.
 */
package vallevo.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import vallevo.android.Tools;

public class SliderPreference
	extends
	DialogPreference
	implements
	SeekBar.OnSeekBarChangeListener
{
	
	protected static final String ANDROIDNS = "http://schemas.android.com/apk/res/";
	
	private SeekBar		mSlider;
	private TextView	mSplashText;
	private TextView	mValueText;
	private Context		mContext;
	
	private String		mDialogMessage , mSuffix;
	/**
	 * The slider range is 0 to mMax; mMin is always 0, as nothing here assigns it.
	 */
	private int		mMax = 100
					, mMin = 0
					, mDefault = 0
					, mValue = 0
					;
	
	private String		mMaxText = null
					, mMinText = null
					;
	
	public SliderPreference( Context context , AttributeSet attrs )
	{
		super( context , attrs );
		mContext = context;
		
		// The namespace is ANDROIDNS followed by the package name, so attributes are read from the
		// app's own namespace rather than the android one.
		String ns = String.format( "%s%s" , ANDROIDNS , context.getPackageName( ) );
		mDialogMessage = Tools.getTextFromResource( context, attrs.getAttributeValue( ns, "dialogMessage" ) );
		mSuffix = Tools.getTextFromResource( context, attrs.getAttributeValue( ns, "text" ) );
		// Missing attributes fall back to a default of 0 and a max of 100.
		mDefault = attrs.getAttributeIntValue( ns, "defaultValue", 0 );
		mMax = attrs.getAttributeIntValue( ns, "max", 100 );
		mMaxText = Tools.getTextFromResource( context, attrs.getAttributeValue( ns, "maxtext" ) );
		mMinText = Tools.getTextFromResource( context, attrs.getAttributeValue( ns, "mintext" ) );
	}
	
	@Override
	protected View onCreateDialogView( )
	{
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout( mContext );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setPadding( 6 , 6 , 6 , 6 );
		
		// The message view is added only when there is text, so mSplashText can stay null.
		if ( mDialogMessage != null && !mDialogMessage.isEmpty() )
		{
			mSplashText = new TextView( mContext );
			mSplashText.setText( mDialogMessage );
			layout.addView( mSplashText );
		}
		
		mValueText = new TextView( mContext );
		mValueText.setGravity( Gravity.CENTER_HORIZONTAL );
		mValueText.setTextSize( 32 );
		params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT );
		layout.addView( mValueText , params );
		
		mSlider = new SeekBar( mContext );
		// The max comes before the listener and the progress: a new max reports the progress to the
		// listener, and a value above the SeekBar's default max of 100 would be clamped.
		mSlider.setMax( mMax );
		mSlider.setOnSeekBarChangeListener( this );
		layout.addView( mSlider , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT ) );
		
		// Without persistence, mValue keeps whatever it already held.
		if ( shouldPersist() ) mValue = getPersistedInt( mDefault );
		// setProgress also fires onProgressChanged, which persists the value.
		mSlider.setProgress( mValue );
		
		
		return layout;
	}
	
	@Override
	protected void onBindDialogView( View v )
	{
		super.onBindDialogView( v );
		// Applies max and value again each time the dialog binds, so setMax and setProgress calls
		// made before opening take effect.
		mSlider.setMax( mMax );
		mSlider.setProgress( mValue );
	}

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore)
            mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
        else
            mValue = (Integer)defaultValue;
    }

    public void initValue()
    {
    // Zero is taken as not yet loaded, so a real value of 0 is also reread; e.g. mValue 0, nothing
    // stored and mDefault 25 gives 25.
    if ( mValue == 0 )
        mValue = getPersistedInt( mDefault );
    }

	public String getText()
	{
		return getProgressText( mValue , mSuffix );
	}
	
	public String getText( final int value )
	{
		return getProgressText( value , mSuffix );
	}
	
	protected String getProgressText( final int value , final String suffix )
	{
		// The max check runs first: with max 100 and max text "Full", 100 shows "Full"; 0 shows
		// the min text if one is set; otherwise 42 with suffix "%" gives "42%", and with a null
		// suffix gives "42".
		return value == getMax() && getMaxText() != null
			? getMaxText()
			: value == getMin() && getMinText() != null
				? getMinText()
				: String.format( "%d%s" , value , suffix == null ? "" : suffix )
				;
	}
	
	@Override
	public void onProgressChanged( SeekBar seek , int value , boolean fromTouch )
	{
		mValueText.setText( getText( value ) );
		mValue = value;
		// Persisting here saves each step as the slider moves, not only when the dialog closes.
		if ( shouldPersist() )
			persistInt( value );
		callChangeListener( new Integer( value ) );
	}
	
	@Override
	public void onStartTrackingTouch( SeekBar seek ) {}
	@Override
	public void onStopTrackingTouch( SeekBar seek ) {}
	
	
	
	public void setMax( int max ) { mMax = max; }
	public int getMax() { return mMax; }
	
	public int getMin() { return mMin; }
	
	public void setProgress( int progress )
	{
		mValue = progress;
		// Before the dialog is first created mSlider is null, so only mValue changes.
		if ( mSlider != null )
			mSlider.setProgress( mValue );
	}
	
	public int getProgress( ) { return mValue; }
	
	public void setMaxText( String max ) { mMaxText = max; }
	public void setMinText( String min ) { mMinText = min; }
	
	public String getMaxText() { return mMaxText; }
	public String getMinText() { return mMinText; }
}
