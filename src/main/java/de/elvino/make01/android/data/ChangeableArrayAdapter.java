package de.elvino.make01.android.data;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChangeableArrayAdapter<T> extends ArrayAdapter<T> {

	private final int resourceId;
	private boolean notifyOnChange;

	public ChangeableArrayAdapter(Context context, int textViewResourceId) {
		// textViewResourceId is used as the row layout, with 0 as the text field id. It is kept
		// for inflation in getView.
		super(context, textViewResourceId, 0, new ArrayList<T>());
		this.resourceId = textViewResourceId;
		// Stays off so that clear() and each add() in setItems do not each refresh the view.
		// setItems notifies once at the end.
		setNotifyOnChange(false);
	}

	public void loadInitialItems() {
		List<T> list = getInitialItems();
		if (list != null) {
			setItems(list);
		}
	}

	/**
	 * Override to make the adapter return list of initial items.
	 * Don't forget to call loadInitialItems() to take effect.
	 * 
	 * @return new values to take or null if you don't want to update view
	 */
	protected List<T> getInitialItems() {
		return null;
	}

	/**
	 * Start update process for view. Calls getNewItems() in a background
	 * task and sets the result as new items.
	 */
	public void triggerRefresh() {

		// getNewItems runs off the UI thread, and onPostExecute applies the result on the UI
		// thread. A null result leaves the current items untouched.
		AsyncTask<Void, Void, List<T>> task = new AsyncTask<Void, Void, List<T>>() {

			@Override
			protected List<T> doInBackground(Void... params) {
				return getNewItems();
			}

			@Override
			protected void onPostExecute(List<T> list) {
				if (list != null) {
					setItems(list);
				}
			}

		};

		task.execute((Void) null);
	}

	/**
	 * Implement in inherited classes to return a list of new data objects of
	 * type T.
	 * 
	 * @return new values or null if you don't want to update view
	 */
	protected abstract List<T> getNewItems();

	/**
	 * Set items to be display in view.
	 */
	public void setItems(List<T> items) {
		this.clear();
		for (T t : items) {
			this.add(t);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T data = getItem(position);

		// Only freshly inflated rows pass through prepareInflatedView. Recycled rows get
		// setViewContent only.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(resourceId, null);
			prepareInflatedView(convertView);
		}

		setViewContent(position, convertView, data);
		return convertView;
	}

	/**
	 * Allows view preparation after inflation from xml before content is set.
	 */
	protected void prepareInflatedView(View inflatedView) {

	}

	/**
	 * Implement this to map data objects inside adapted view.
	 */
	protected abstract void setViewContent(int position, View view, T data);

	/**
	 * ArrayAdapter turns notifyOnChange back on after every notifyDataSetChanged. This restores
	 * the stored setting so later adds still do not notify.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		super.setNotifyOnChange(notifyOnChange);
	}

	@Override
	public void setNotifyOnChange(boolean notifyOnChange) {
		super.setNotifyOnChange(notifyOnChange);
		this.notifyOnChange = notifyOnChange;
	}

}
