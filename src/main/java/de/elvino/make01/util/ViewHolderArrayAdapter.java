/*
 * When a row view is inflated, it stores the holder from createAndInitViewHolder in the view's
 * tag. On each content update it casts the tag back to VH for the subclass, so view lookups happen
 * once per inflated view. Clicks reach the listener set here with the item at that position; with
 * no listener set, they are dropped. For clicks to arrive at all, the adapter must itself be set
 * as the list's OnItemClickListener.
 */
package de.elvino.make01.util;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.elvino.make01.android.data.ChangeableArrayAdapter;

/**
 * ChangeableArrayAdapter that keeps a view holder in each row's tag and hands clicked items to an
 * ItemClickedListener.
 */
public abstract class ViewHolderArrayAdapter<T, VH extends ViewHolderArrayAdapter.ViewHolder> extends ChangeableArrayAdapter<T>
	implements AdapterView.OnItemClickListener {

	public static class ViewHolder {
	}

	public interface ItemClickedListener {

		void onItemClicked(Object item);
	}

	private ItemClickedListener itemClickedListener;

	public ViewHolderArrayAdapter(Context context, int layoutId) {
		super(context, layoutId);
	}

	public void setOnItemClickListener(ItemClickedListener itemClickedListener) {
		this.itemClickedListener = itemClickedListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (itemClickedListener != null) {
			itemClickedListener.onItemClicked(getItem(position));
		}
	}

	@Override
	protected void prepareInflatedView(View inflatedView) {
		inflatedView.setTag(createAndInitViewHolder(inflatedView));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setViewContent(int position, View view, T data) {
		// The unchecked cast works only because prepareInflatedView tagged the row with a VH. If
		// other code replaces the tag, this throws ClassCastException.
		setViewContent(position, (VH) view.getTag(), data);
	}

	protected abstract VH createAndInitViewHolder(View newView);

	protected abstract void setViewContent(int index, VH holder, T itemData);
}
