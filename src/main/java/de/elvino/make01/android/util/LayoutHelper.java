/*
 * Wraps two single Android calls, setting an ImageButton's drawable and a LinearLayout's margins,
 * and passes the arguments through unchanged.
 */
package de.elvino.make01.android.util;

import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Small static helpers for views and their layout parameters.
 */
public class LayoutHelper {

	public static void setImageButtonResource(ImageButton button, int resourceId) {
		button.setImageResource(resourceId);
	}

	/**
	 * The values are pixels, as setMargins takes them, not dp.
	 */
	public static void setLayoutMargins(LinearLayout.LayoutParams params, int left, int top, int right, int bottom) {
		params.setMargins(left, top, right, bottom);
	}
}
