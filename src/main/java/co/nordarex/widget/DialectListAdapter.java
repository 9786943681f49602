/*
 * Shows Dialect objects as labelled rows in a spinner, using one layout for both the closed
 * spinner and its drop-down list. getView inflates spinner_item only when no recycled view exists
 * and stores the label TextView in a ViewHolder tag. bindDialectView then writes the dialect name,
 * appending the localized dialect word when the name lacks it. The adapter's rows are plain
 * Dialect objects, while the nested Model and DialectModel classes wrap a Dialect with a type
 * code.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.Dialect;

import java.io.Serializable;
import java.util.List;

public class DialectListAdapter extends ArrayAdapter<Dialect> {

	protected List<Dialect> items;
	protected static final int VIEW_TYPE_COUNT = 1;

	public DialectListAdapter(final Context context, final List<Dialect> items) {
		super(context, R.layout.spinner_item, items);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Dialect getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0 and view type 0, matching the single view type count.
		return 0;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = createDialectView(inflater, parent);
		}

		bindDialectView((DialectModel.ViewHolder) convertView.getTag(), getItem(position));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Reusing getView makes the drop-down entries identical to the selected-item view.
		return getView(position, convertView, parent);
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
		return 0;
	}

	private void bindView(final int position, final View convertView, final Dialect model) {
		bindDialectView((DialectModel.ViewHolder) convertView.getTag(), model);
	}

	private View createDialectView(final LayoutInflater inflater, final ViewGroup parent) {
		final View dialect = inflater.inflate(R.layout.spinner_item, parent, false);
		final DialectModel.ViewHolder holder = new DialectModel.ViewHolder();
		holder.label = (TextView) dialect.findViewById(R.id.label);
		dialect.setTag(holder);
		return dialect;
	}

	private void bindDialectView(final DialectModel.ViewHolder holder, final Dialect model) {
		String name = model.getName();

		// The case-insensitive check keeps names that already say dialect from doubling it:
		// "Kansai" gets a space and the dialect string appended, while "Kansai Dialect" is shown
		// as is.
		if (!name.toLowerCase().contains("dialect")) {
			name += " " + getContext().getString(R.string.dialect);
		}

		holder.label.setText(name);
	}

	/**
	 * Serializable wrapper base carrying a type code; DialectModel always sets TYPE_DIALECT.
	 */
	public static abstract class Model implements Serializable {
		private int type;

		public static final int TYPE_DIALECT = 0;

		public Model(final int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public static class DialectModel extends Model {
		private Dialect dialect;

		public DialectModel(final Dialect dialect) {
			super(TYPE_DIALECT);
			this.dialect = dialect;
		}

		public Dialect getDialect() {
			return dialect;
		}

		final static class ViewHolder {
			TextView label;
		}
	}
}
