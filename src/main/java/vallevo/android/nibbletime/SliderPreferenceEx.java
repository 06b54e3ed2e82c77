/*
 * Slider preference whose label shows the stored integer divided by ten, unless the value sits at
 * an end that has its own text.
 */
package vallevo.android.nibbletime;

import android.content.Context;
import android.util.AttributeSet;

import vallevo.android.preference.SliderPreference;

/*
 * Extension of slider preference
 *
 */
public class SliderPreferenceEx extends SliderPreference {

    public SliderPreferenceEx(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    protected String getProgressText(int value, String suffix) {
	// Max text is checked before min text; otherwise 15 with suffix "x" shows "1.50x".
	if (value==getMax() && getMaxText()!=null)
	    return getMaxText();
	else
	    if (value==getMin() && getMinText()!=null)
		return getMinText();
	    else
		return String.format("%.2f%s", (float)value/10, (suffix==null) ? "" : suffix);
    }
}
