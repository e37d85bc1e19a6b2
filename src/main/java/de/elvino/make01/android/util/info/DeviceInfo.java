package de.elvino.make01.android.util.info;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceInfo {

	/**
	 * The metrics of the display the activity's window is shown on.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
