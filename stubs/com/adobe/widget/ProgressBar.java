/*
 * Stand-in for the vendor's com.adobe.widget.ProgressBar, a styled progress widget that isn't
 * available here. The app only shows, hides and sets it indeterminate, which the platform
 * ProgressBar does.
 */
package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
