/*
 * Turns a list of Category wrappers into single-line rows for an Android list, each showing the
 * category's title. getView inflates a row only when no recycled view is supplied, then dispatches
 * on the item's type code through createView and bindView. Each row caches its header TextView in
 * a ViewHolder stored as the view's tag, so later binds skip the lookup. Any type other than
 * TYPE_CATEGORY makes both dispatch methods throw.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.Category;

import java.io.Serializable;
import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<CategoryListAdapter.Model> {
	/**
	 * The same list instance is handed to the ArrayAdapter superclass, so getCount and getItem
	 * read the caller's list directly.
	 */
	protected List<Model> items;

	protected static final int VIEW_TYPE_COUNT = 1;

	public CategoryListAdapter(final Context context, final int id, final List<Model> items) {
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
		// The id is the item's type code, so every category row has id 0.
		return (items.get(position).getType());
	}

	@Override
	public boolean isEnabled(final int position) {
		// Only category rows accept taps; because areAllItemsEnabled returns false, the list asks
		// this for each row.
		return (getItem(position).getType() == Model.TYPE_CATEGORY);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = createView(inflater, position, parent);
		}
		// Binding runs for fresh and recycled views alike, so a reused row always shows the
		// current item's title.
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
			case Model.TYPE_CATEGORY:
				return createCategoryView(inflater, parent);
			default:
				throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
		}
	}

	/**
	 * Bind data to the View for each item. See {@code TYPE_*} for types.
	 */
	private void bindView(final int position, final View convertView, final Model model) {
		switch (getItemViewType(position)) {
			case Model.TYPE_CATEGORY:
				// The cast relies on the ViewHolder tag set in createCategoryView; a view carrying
				// any other tag would raise ClassCastException here.
				bindCategoryView((CategoryModel.ViewHolder) convertView.getTag(), (CategoryModel) model);
				break;
			default:
				throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
		}
	}

	private View createCategoryView(final LayoutInflater inflater, final ViewGroup parent) {
		final View category = inflater.inflate(R.layout.list_item_single_line, parent, false);
		final CategoryModel.ViewHolder holder = new CategoryModel.ViewHolder();
		holder.header = (TextView) category.findViewById(R.id.header);
		category.setTag(holder);
		return category;
	}

	private void bindCategoryView(final CategoryModel.ViewHolder holder, final CategoryModel model) {
		holder.header.setText(model.getCategory().getTitle());
	}

	/**
	 * Serializable base for list rows, holding a fixed type code set by the subclass constructor
	 * and read by the adapter's dispatch switches.
	 */
	public static abstract class Model implements Serializable {
		private int type;

		public static final int TYPE_CATEGORY = 0;

		public Model(final int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public static class CategoryModel extends Model {
		private Category category;

		public CategoryModel(final Category category) {
			super(TYPE_CATEGORY);
			this.category = category;
		}

		public Category getCategory() {
			return category;
		}

		final static class ViewHolder {
			TextView header;
		}
	}
}
