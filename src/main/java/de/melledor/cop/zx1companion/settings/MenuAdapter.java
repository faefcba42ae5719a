package de.melledor.cop.zx1companion.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Observable;
import androidx.recyclerview.widget.RecyclerView;

import de.melledor.cop.zx1companion.R;

import java.util.List;

/**
 * Shows settings menu entries as text rows and rebinds a row whenever its SettingsMenuItem reports
 * a property change.
 */
class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

	/**
	 * Receives the destination of a tapped menu row.
	 */
	public interface MenuItemClickListener {
		void onMenuItemClick(SettingsMenuItem.MenuDestination dest);
	}

	public static class MenuViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Constructor
		 *
		 * @param itemView the item view of this view holder
		 */
		public MenuViewHolder(@NonNull final View itemView) {
			super(itemView);

			// The layout must contain a TextView with the id menuItem.
			menuItem = itemView.findViewById(R.id.menuItem);
		}


		/**
		 * Get the text view of this holder
		 *
		 * @return The text view
		 */
		public TextView getTextView() {
			return menuItem;
		}

		/**
		 * The text view
		 */
		private final TextView menuItem;
	}

	/**
	 * Constructor
	 */
	public MenuAdapter(final List<SettingsMenuItem> items) {
		// The list is kept as passed, not copied. Only the items present now get the change
		// callback, so items added later are not watched.
		this.items = items;

		for (final var item : items)
			item.addOnPropertyChangedCallback(itemChangedCallback);
	}

	/**
	 * @see RecyclerView.Adapter#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
	 */
	@Override
	public void onBindViewHolder(@NonNull final MenuViewHolder holder, final int position) {
		bindItem(holder, position);
	}

	/**
	 * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
	 */
	@NonNull
	@Override
	public MenuViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final var inflater = LayoutInflater.from(parent.getContext());

		// Inflate the view
		final var itemView = inflater.inflate(R.layout.text_view_menu_item, parent, false);

		return new MenuViewHolder(itemView);
	}

	/**
	 * Set a new menu item click listener
	 *
	 * @param listener The new menu item click listener
	 */
	public void setListener(final MenuItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Bind the item on the passed holder object
	 *
	 * @param holder   The holder to bind the item onto
	 * @param position Specifies the position of the item
	 */
	@SuppressWarnings("WeakerAccess")
	public void bindItem(@NonNull final MenuViewHolder holder, final int position) {
		// Get the item on the given position
		final var item = items.get(position);

		// Show menu title
		holder.getTextView().setText(item.titleResId);

		// Update enable state
		holder.getTextView().setEnabled(item.isEnabled());

		// Set click listener
		holder.getTextView().setOnClickListener(v -> onItemClick(item, v));
	}

	/**
	 * Handle click on a text view
	 */
	private void onItemClick(final SettingsMenuItem item, final View v) {
		// Only the destination is passed on, not the item itself.
		dispatchClick(item.target);
	}

	/**
	 * Dispatch item click to listener
	 */
	private void dispatchClick(final SettingsMenuItem.MenuDestination dest) {
		// Taps are dropped while no listener is set.
		if (listener != null)
			listener.onMenuItemClick(dest);
	}

	/**
	 * The underlying menu items
	 */
	private final List<SettingsMenuItem> items;

	/**
	 * The menu item click listener
	 */
	private MenuItemClickListener listener;

	/**
	 * Change listener for the underlying items
	 */
	private final Observable.OnPropertyChangedCallback itemChangedCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(final Observable item, int property) {
			// Changes reported by other Observable types are ignored.
			if (item instanceof SettingsMenuItem) {
				// An item no longer in the list gives -1, and no row is refreshed.
				final var position = items.indexOf(item);
				if (position >= 0)
					notifyItemChanged(position);
			}
		}
	};
}
