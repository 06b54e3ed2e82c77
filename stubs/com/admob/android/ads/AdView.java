package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad library's AdView: the ad service is not rebuilt here. It is a plain view
 * that main.xml inflates, holding the ad area's place and showing no ad.
 */
public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
