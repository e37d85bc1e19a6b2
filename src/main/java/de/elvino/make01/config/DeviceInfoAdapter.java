/*
 * Lists discovered devices by name and drives a search-progress panel. Discovery callbacks add and
 * remove entries under the adapter's lock. Each change triggers a refresh that updates the panel
 * on the handler's thread and lets the base adapter fetch a copy of the items, each initialised
 * before display. Any Wi-Fi network state change clears the list and restarts the search, and
 * unregister must be called to drop the receiver and the views.
 */
package de.elvino.make01.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.obvetec.util.UniqueArrayList;
import de.elvino.make01.R;
import de.elvino.make01.util.ViewHolderArrayAdapter;

import java.util.List;

public class DeviceInfoAdapter
	extends ViewHolderArrayAdapter<LintechDeviceInfo, DeviceInfoAdapter.DeviceInfoViewHolder>
	implements DeviceSearcher.ServiceHandler {

	public DeviceInfoAdapter(final Context context, final ViewGroup progressInfoContainer, final TextView progressInfo,
			final ProgressBar progressIndicator) {
		super(context, R.layout.device_info_item);
		this.progressInfoContainer = progressInfoContainer;
		this.progressInfo = progressInfo;
		this.progressIndicator = progressIndicator;

		// Registered at construction, and unregister undoes it; a second unregister call is
		// harmless because the field is nulled.
		receiverWifi = new WifiReceiver();
		final IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
		context.registerReceiver(receiverWifi, intentFilter);
	}

	public void unregister() {
		if (receiverWifi != null) {
			getContext().unregisterReceiver(receiverWifi);
			receiverWifi = null;
		}
		// With these null, later progress updates and already scheduled delayed runnables leave
		// the views alone.
		progressInfoContainer = null;
		progressInfo = null;
		progressIndicator = null;
	}

	@Override
	protected DeviceInfoViewHolder createAndInitViewHolder(final View newView) {
		final DeviceInfoViewHolder viewHolder = new DeviceInfoViewHolder();
		viewHolder.name = (TextView) newView.findViewById(R.id.info_name);
		return viewHolder;
	}

	@Override
	protected void setViewContent(final int index, final DeviceInfoViewHolder holder, final LintechDeviceInfo itemData) {
		holder.name.setText(itemData.getName());
	}

	@Override
	protected List<LintechDeviceInfo> getNewItems() {
		UniqueArrayList<LintechDeviceInfo> result = null;
		try {
			// A copy, as discovery callbacks change the list while it is read here and on the UI thread.
			final UniqueArrayList<LintechDeviceInfo> items;
			synchronized (this) {
				items = (UniqueArrayList<LintechDeviceInfo>) currentItems.clone();
			}
			// Each device is prepared via initDaldatecDevice outside the lock; any failure
			// discards the whole batch and returns null.
			for (final LintechDeviceInfo deviceInfo : items) {
				deviceInfo.initDaldatecDevice();
			}
			result = items;
		}
		catch (final Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public synchronized void foundService(final LintechDeviceInfo deviceInfo) {
		// Refreshes only when add reports a change, so a repeated announcement of a listed device
		// causes no redraw.
		if (currentItems.add(deviceInfo)) {
			triggerRefresh();
		}
	}

	@Override
	public synchronized void removedService(LintechDeviceInfo deviceInfo) {
		currentItems.remove(deviceInfo);
		triggerRefresh();
	}

	/**
	 * Empties the list first so the panel shows the searching state, then restarts discovery,
	 * which runs on its own thread.
	 */
	public synchronized void rescan() {
		currentItems.clear();
		triggerRefresh();
		final DeviceSearcher deviceSearcher = DeviceSearcher.getDeviceSearcher();
		deviceSearcher.runSearch(getContext());
	}

	@Override
	public void triggerRefresh() {
		// The panel update is posted to the handler rather than run directly, because refreshes
		// are called from discovery threads.
		handler.post(new Runnable() {

			@Override
			public void run() {
				updateProgressInfo();
			}
		});
		super.triggerRefresh();
	}

	private void updateProgressInfo() {
		if (progressInfoContainer != null) {
			// Empty list: shows the search text and spinner, then after 7000 ms switches to the
			// assistant text and hides the spinner; each empty refresh schedules another such
			// switch. Non-empty list: hides the panel.
			if (currentItems.size() == 0) {
				progressInfoContainer.setVisibility(View.VISIBLE);
				progressInfo.setText(R.string.title_search);
				progressIndicator.setVisibility(View.VISIBLE);
				final Runnable r = new Runnable() {

					@Override
					public void run() {
						if (progressInfo != null) {
							progressInfo.setText(R.string.assistant_text);
						}
						if (progressIndicator != null) {
							progressIndicator.setVisibility(View.INVISIBLE);
						}
					}
				};
				handler.postDelayed(r, 7000);
			}
			else {
				progressInfoContainer.setVisibility(View.GONE);
			}
		}
	}

	class WifiReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(final Context c, final Intent intent) {
			final String action = intent.getAction();
			rescan();
		}
	}

	public class DeviceInfoViewHolder
		extends ViewHolder {

		TextView name;
	}

	Handler handler = new Handler();

	private UniqueArrayList<LintechDeviceInfo> currentItems = new UniqueArrayList<LintechDeviceInfo>();

	private WifiReceiver receiverWifi;

	private ViewGroup progressInfoContainer;

	private TextView progressInfo;

	private ProgressBar progressIndicator;
}
