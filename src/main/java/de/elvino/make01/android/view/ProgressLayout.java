/*
 * Floating progress indicator laid over an activity's content area: addProgressBar inflates a
 * layout, places it at the bottom centre of the content FrameLayout and wraps its progress bar and
 * message view. The returned object then forwards max, progress and message updates to those views
 * and toggles the whole inflated view with show and hide.
 */
package de.elvino.make01.android.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvino.make01.R;
import de.elvino.make01.android.util.info.DeviceInfo;

public class ProgressLayout {

	private final ProgressBar progressBar;
	private final TextView messageView;
	private final View containerView;


	private ProgressLayout(View containerView, ProgressBar progressBar, TextView messageView) {
		this.containerView = containerView;
		this.progressBar = progressBar;
		this.messageView = messageView;
	}


	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public TextView getMessageView() {
		return messageView;
	}

	public void hide() {
		containerView.setVisibility(View.GONE);
	}

	public void show() {
		containerView.setVisibility(View.VISIBLE);
	}

	public void setMax(int max) {
		progressBar.setMax(max);
	}

	public void setProgress(int value) {
		progressBar.setProgress(value);
	}

	public void setMessage(String msg) {
		// The message view is looked up by id and may be missing from a custom layout, so text
		// updates are skipped then.
		if (messageView != null) {
			messageView.setText(msg);
		}
	}


	public static ProgressLayout addProgressBar(Activity activity) {
		return addProgressBar(activity, R.layout.default_progress_view, R.id.progress_bar, R.id.progress_message);
	}

	/**
	 * Returns null when the activity's content view is not a FrameLayout; callers must check
	 * before use.
	 */
	public static ProgressLayout addProgressBar(Activity activity, int resourceId, int progressId, int messageId) {
		ProgressLayout progressLayout = null;
		final View parentView = activity.findViewById(android.R.id.content);
		if (parentView instanceof FrameLayout) {
			final FrameLayout layout = (FrameLayout) parentView;
			final LayoutInflater layoutInflater = LayoutInflater.from(activity);
			// Inflated without a parent, so the layout params below are the only size and position
			// the view gets.
			View progressView = layoutInflater.inflate(resourceId, null);
			ProgressBar bar = (ProgressBar) progressView.findViewById(progressId);

			DisplayMetrics metrics = DeviceInfo.getDisplayMetrics(activity);
			// For example, a 1080 px wide display gives a 360 px wide indicator with a 36 px
			// bottom margin.
			int progressLayoutWidth = metrics.widthPixels / 3;

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressLayoutWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			layoutParams.bottomMargin = progressLayoutWidth / 10;

			progressView.setLayoutParams(layoutParams);
			layout.addView(progressView);

			TextView messageView = (TextView) progressView.findViewById(messageId);

			progressLayout = new ProgressLayout(progressView, bar, messageView);
		}

		return progressLayout;
	}
}
