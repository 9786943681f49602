/*
 * Renders menu entries as grouped rows whose background shape depends on the row's place in the
 * list: top, middle, bottom or alone. getView inflates menu_list_item only when no recycled view
 * exists, caching the icon, label, divider, ad label and root view in a ViewHolder tag. bindView
 * then works out the cell position, and bindItemView applies the matching background, divider
 * visibility, icon, text and ad badge. Item types other than TYPE_MENU_ITEM make createView and
 * bindView throw.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;

import java.util.List;

public class MenuListAdapter extends ArrayAdapter<MenuListAdapter.Model> {
	private List<Model> items;
	private static final int VIEW_TYPE_COUNT = 1;
	/**
	 * Position of a row within the grouped block, chosen on each bind from the row's index and the
	 * list size.
	 */
	private enum CellType { TOP, MIDDLE, BOTTOM, SINGLE };

	public MenuListAdapter(final Context context, final int id, final List<Model> items) {
		super(context, id, items);
		this.items = items;
	}

	@Override
	public int getCount() {
		return (items.size());
	}

	@Override
	public Model getItem(final int position) {
		return (items.get(position));
	}

	@Override
	public long getItemId(final int position) {
		// Uses the type code as the id, so every menu row has id 0.
		return (items.get(position).getType());
	}

	@Override
	public boolean isEnabled(final int position) {
		// Only menu-item rows accept taps; because areAllItemsEnabled returns false, the list
		// queries this for each row.
		return (getItem(position).getType() == Model.TYPE_MENU_ITEM);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = createView(inflater, position, parent);
		}
		bindView(position, convertView, getItem(position));
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(final int position) {
		return getItem(position).getType();
	}

	/**
	 * Creates a View for each item. See {@code TYPE_*} for types.
	 */
	private View createView(final LayoutInflater inflater, final int position, final ViewGroup parent) {
		switch (getItemViewType(position)) {
			case Model.TYPE_MENU_ITEM:
				return createItemView(inflater, parent);
			default:
				throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
		}
	}

	/**
	 * Bind data to the View for each item. See {@code TYPE_*} for types.
	 */
	private void bindView(final int position, final View convertView, final Model model) {
		switch (getItemViewType(position)) {
			case Model.TYPE_MENU_ITEM:
				// One item gives SINGLE; otherwise index 0 is TOP and the last index is BOTTOM.
				// With three items, positions 0, 1 and 2 become TOP, MIDDLE and BOTTOM.
				CellType type = items.size() == 1 ? CellType.SINGLE : (position == 0 ? CellType.TOP : (position == items.size()-1 ? CellType.BOTTOM : CellType.MIDDLE));
				bindItemView((ItemModel.ViewHolder) convertView.getTag(), (ItemModel) model, type);
				break;
			default:
				throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
		}
	}

	private View createItemView(final LayoutInflater inflater, final ViewGroup parent) {
		final View view = inflater.inflate(R.layout.menu_list_item, parent, false);
		final ItemModel.ViewHolder holder = new ItemModel.ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.icon);
		holder.label = (TextView) view.findViewById(R.id.label);
		holder.divider = ButterKnife.findById(view, R.id.divider);
		holder.adLabel = (TextView) view.findViewById(R.id.adLabel);
		// The root view is kept so its background can be swapped for the cell type on each bind.
		holder.background = view;
		view.setTag(holder);
		return view;
	}

	private void bindItemView(final ItemModel.ViewHolder holder, final ItemModel model, final CellType cellType) {
		// Every case sets both the background and the divider, so a recycled row keeps none of the
		// previous row's state. Bottom and single rows hide the divider with INVISIBLE, which
		// still keeps its space in the layout.
		switch (cellType) {
			case TOP:
				holder.background.setBackgroundResource(R.drawable.menu_list_item_top);
				holder.divider.setVisibility(View.VISIBLE);
				break;
			case MIDDLE:
				holder.background.setBackgroundResource(R.drawable.menu_list_item);
				holder.divider.setVisibility(View.VISIBLE);
				break;
			case BOTTOM:
				holder.background.setBackgroundResource(R.drawable.menu_list_item_bottom);
				holder.divider.setVisibility(View.INVISIBLE);
				break;
			case SINGLE:
				holder.background.setBackgroundResource(R.drawable.menu_list_item_single);
				holder.divider.setVisibility(View.INVISIBLE);
				break;
		}
		
		holder.icon.setImageResource(model.getIconResId());
		holder.label.setText(model.getLabel());
		// GONE takes the ad label out of the layout for ordinary items; only AdItemModel rows show
		// it.
		holder.adLabel.setVisibility(model.isAd ? View.VISIBLE : View.GONE);
	}

	public static abstract class Model {
		private int type;

		public static final int TYPE_MENU_ITEM = 0;

		public Model(final int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public static class ItemModel extends Model {
		private String label;
		private int iconResId;
		/**
		 * Action code exposed to callers through getAction; the adapter itself does not read it.
		 */
		private int action;
		/**
		 * Set true only by the AdItemModel constructor and read directly by bindItemView.
		 */
		protected boolean isAd = false;
		
		public ItemModel(final int action, final String label, final int iconResId) {
			super(TYPE_MENU_ITEM);
			this.action = action;
			this.label = label;
			this.iconResId = iconResId;
		}

		public String getLabel() {
			return label;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getAction() {
			return action;
		}

		static final class ViewHolder {
			ImageView icon;
			TextView label;
			View divider;
			TextView adLabel;
			View background;
		}
	}
	
	/**
	 * Same as ItemModel except that its row shows the ad label.
	 */
	public static class AdItemModel extends ItemModel {
		
		public AdItemModel(final int action, final String label, final int iconResId) {
			super(action, label, iconResId);
			this.isAd = true;
		}
	}
}
