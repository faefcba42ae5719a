package de.melledor.cop.zx1companion.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableList;
import androidx.recyclerview.widget.RecyclerView;

import app.core.WifiNetwork;
import app.core.WifiNetworkList;

import de.melledor.cop.zx1companion.R;

import java.util.Objects;

/**
 * List of Wi-Fi networks in which at most one item is shown as selected by its text color. Items
 * come from a WifiNetworkList that is observed only while the adapter is attached to a
 * RecyclerView.
 */
class SelectableTextAdapter extends RecyclerView.Adapter<SelectableTextAdapter.TextViewHolder> {

	/**
	 * Receives taps on list rows; onItemLongClick returns whether the long click was consumed.
	 */
	public interface ItemListener {
		void onItemClick(WifiNetwork item);


		boolean onItemLongClick(WifiNetwork item);
	}

	public static class TextViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Constructor
		 *
		 * @param itemView the item view of this view holder
		 */
		public TextViewHolder(final View itemView) {
			super(itemView);

			// The item layout must contain a TextView with the id text.
			textView = itemView.findViewById(R.id.text);
		}

		/**
		 * Get the text view of this view holder
		 *
		 * @return The text view
		 */
		public TextView getTextView() {
			return textView;
		}

		/**
		 * The text view
		 */
		private final TextView textView;
	}

	/**
	 * Constructor
	 */
	SelectableTextAdapter(final Context context) {
		items = new WifiNetworkList(context);

		defaultTextColor = ContextCompat.getColor(context, R.color.textColor);
		selectedTextColor = ContextCompat.getColor(context, R.color.linkTextColor);
	}

	/**
	 * Remove the passed item from adapter
	 *
	 * @param item The item to remove
	 */
	void remove(final WifiNetwork item) {
		items.remove(item);
	}

	/**
	 * Update the selected item and mark the view holder accordingly
	 *
	 * @param item Specifies the item to select, or pass @null in order to reset selection
	 */
	void setSelectedItem(final WifiNetwork item) {
		// Selecting the already selected item does nothing. Passing null while nothing is selected
		// also does nothing, since Objects.equals treats two nulls as equal.
		if (!isSelected(item)) {
			// Only the previous and the new row are rebound. A null item, or one not in the list,
			// gives -1, so that row is skipped while selectedItem is still updated.
			final var prevPosition = positionOf(selectedItem);
			final var nextPosition = positionOf(item);

			selectedItem = item;

			if (prevPosition >= 0)
				notifyItemChanged(prevPosition);

			if (nextPosition >= 0)
				notifyItemChanged(nextPosition);
		}
	}

	/**
	 * Get the position of the passed item
	 *
	 * @param item The item to get the position for
	 * @return The position of the passed item. If the passed item is null, or the item is not in adapter, -1 is returned
	 */
	private int positionOf(final WifiNetwork item) {
		// Null is answered here and never passed to indexOf.
		return (item != null) ? items.indexOf(item) : -1;
	}

	/**
	 * Check whether passed item is selected
	 *
	 * @param item The item to check
	 * @return Whether the passed item is selected
	 */
	private boolean isSelected(final WifiNetwork item) {
		return Objects.equals(item, selectedItem);
	}

	/**
	 * Set a new item click listener
	 *
	 * @param listener The new item click listener
	 */
	void setListener(final ItemListener listener) {
		this.listener = listener;
	}

	/**
	 * @see RecyclerView.Adapter#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * @see RecyclerView.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position) {
		// Ids come from hashCode, so equal items share an id and distinct items may collide.
		return items.get(position).hashCode();
	}

	/**
	 * @see RecyclerView.Adapter#onAttachedToRecyclerView(RecyclerView)
	 */
	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		// Observing starts and the list is reloaded before the callback is registered, so change
		// events raised by the reload are not forwarded to the RecyclerView.
		items.registerListener();

		items.reloadFromPrefs();

		items.addOnListChangedCallback(listChangedCallback);
	}

	/**
	 * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
	 */
	@Override
	@SuppressWarnings("invocation")
	public void onBindViewHolder(@NonNull final TextViewHolder holder, final int position) {
		bindItem(holder, position);
	}

	/**
	 * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
	 */
	@NonNull
	@Override
	public TextViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final var inflater = LayoutInflater.from(parent.getContext());

		// Inflate the view
		final var view = inflater.inflate(R.layout.text_view_list, parent, false);

		return new TextViewHolder(view);
	}

	/**
	 * @see RecyclerView.Adapter#onDetachedFromRecyclerView(RecyclerView)
	 */
	@Override
	public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
		// Undoes onAttachedToRecyclerView; once detached, list changes are neither observed nor
		// forwarded.
		items.unregisterListener();

		items.removeOnListChangedCallback(listChangedCallback);
	}

	/**
	 * Bind the item on the passed holder object
	 *
	 * @param holder   The holder to bind the item onto
	 * @param position Specifies the position of the item
	 */
	@SuppressWarnings("WeakerAccess")
	public void bindItem(@NonNull final TextViewHolder holder, final int position) {
		// Get the item on the given position
		final var item = (WifiNetwork) items.get(position);

		// Show item text
		holder.getTextView().setText(item.name);

		// Select the color to apply on the text view
		final var textColor = isSelected(item) ? selectedTextColor : defaultTextColor;

		// Apply text color
		holder.getTextView().setTextColor(textColor);

		// Set click listener
		holder.getTextView().setOnClickListener(v -> onItemClick(item, v));

		// Set long click listener
		holder.getTextView().setOnLongClickListener(v -> onItemLongClick(item, v));
	}

	/**
	 * Handle click on a text view
	 *
	 * @param item The item to select
	 */
	private void onItemClick(final WifiNetwork item, final View v) {
		// The item comes from the lambda set at bind time, not from the holder's current position,
		// so the click reports the item the row showed when it was bound.
		dispatchClick(item);
	}

	/**
	 * Handle long click on a text view
	 */
	private boolean onItemLongClick(final WifiNetwork item, final View v) {
		return dispatchLongClick(item);
	}

	/**
	 * Dispatch item click to listener
	 */
	private void dispatchClick(final WifiNetwork item) {
		// Taps are dropped while no listener is set.
		if (listener != null)
			listener.onItemClick(item);
	}

	/**
	 * Dispatch item long click to listener
	 */
	private boolean dispatchLongClick(final WifiNetwork item) {
		// Without a listener the long click is not consumed.
		return (listener != null) && listener.onItemLongClick(item);
	}

	/**
	 * The underlying list items
	 */
	private final WifiNetworkList items;

	/**
	 * The text color to apply on not selected text view
	 */
	private final int defaultTextColor;

	/**
	 * The text color to apply on selected text view
	 */
	private final int selectedTextColor;

	/**
	 * The selected item
	 */
	private WifiNetwork selectedItem;

	/**
	 * The item click listener
	 */
	private ItemListener listener;

	/**
	 * The items list change callback
	 */
	@SuppressWarnings("rawtypes")
	private final ObservableList.OnListChangedCallback listChangedCallback = new ObservableList.OnListChangedCallback() {

		@Override
		@SuppressWarnings("rawtypes")
		public void onChanged(final ObservableList items) {
			// The cast holds because this callback is only registered on items, which is a
			// WifiNetworkList.
			onListChanged((WifiNetworkList)items);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void onItemRangeChanged(final ObservableList items, final int position, final int itemCount) {
			onRangeChanged((WifiNetworkList)items, position, itemCount);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void onItemRangeInserted(final ObservableList items, final int position, final int itemCount) {
			onRangeInserted((WifiNetworkList)items, position, itemCount);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void onItemRangeMoved(final ObservableList items, final int fromPosition, final int toPosition, final int itemCount) {
			onRangeMoved((WifiNetworkList)items, fromPosition, toPosition, itemCount);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void onItemRangeRemoved(final ObservableList items, final int position, final int itemCount) {
			onRangeRemoved((WifiNetworkList)items, position, itemCount);
		}

		public void onListChanged(final WifiNetworkList items) {
			notifyDataSetChanged();
		}

		public void onRangeChanged(final WifiNetworkList items, final int position, final int itemCount) {
			notifyItemRangeChanged(position, itemCount);
		}

		public void onRangeInserted(final WifiNetworkList items, final int position, final int itemCount) {
			notifyItemRangeInserted(position, itemCount);
		}

		public void onRangeMoved(final WifiNetworkList items, final int fromPosition, final int toPosition, final int itemCount) {
			// A moved range is forwarded as a full data set change rather than as item moves.
			notifyDataSetChanged();
		}

		public void onRangeRemoved(final WifiNetworkList items, final int position, final int itemCount) {
			notifyItemRangeRemoved(position, itemCount);
		}
	};
}
