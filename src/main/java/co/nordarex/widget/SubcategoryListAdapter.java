/*
 * Shows subcategories as single-line rows with their titles. getView reuses a recycled row when
 * one is passed in; otherwise createView inflates one and stores a ViewHolder in its tag. bindView
 * then sets the title. There is only one kind of row, so the type dispatch in createView and
 * bindView has a single case and any other type throws.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.Subcategory;

import java.io.Serializable;
import java.util.List;

public class SubcategoryListAdapter extends ArrayAdapter<SubcategoryListAdapter.Model> {
    /**
     * A single view type, matching TYPE_SUBCATEGORY 0, the only type that getItemViewType may
     * return.
     */
    protected static final int VIEW_TYPE_COUNT = 1;

    protected List<Model> items;

    public SubcategoryListAdapter(Context context, int resource, List<Model> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Model getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the model type, so every subcategory row has id 0.
        return items.get(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Enabled only for rows whose type is TYPE_SUBCATEGORY.
        return getItem(position).getType() == Model.TYPE_SUBCATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view already holds a SubcategoryModel.ViewHolder, because there is only one
        // view type.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = createView(inflater, position, parent);
        } else {
            view = convertView;
        }

        bindView(position, view, getItem(position));

        return view;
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
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    private View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View result;

        switch (getItemViewType(position)) {
            case Model.TYPE_SUBCATEGORY:
                result = createSubcategoryView(inflater, parent);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }

        return result;
    }

    private void bindView(int position, View view, Model item) {
        switch (getItemViewType(position)) {
            case Model.TYPE_SUBCATEGORY:
                // Relies on the holder tag set in createSubcategoryView.
                bindSubcategoryView((SubcategoryModel.ViewHolder) view.getTag(), (SubcategoryModel) item);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }
    }

    private View createSubcategoryView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_single_line, parent, false);
        SubcategoryModel.ViewHolder holder = new SubcategoryModel.ViewHolder();

        holder.header = (TextView) view.findViewById(R.id.header);

        view.setTag(holder);
        return view;
    }

    private void bindSubcategoryView(SubcategoryModel.ViewHolder holder, SubcategoryModel item) {
        // The title is read on every bind, so a recycled row shows the subcategory at its new
        // position.
        holder.header.setText(item.getSubcategory().getTitle());
    }

    /**
     * The type set by each subclass decides the view type, the item id and whether the row is
     * enabled.
     */
    public abstract static class Model implements Serializable {
        public static final int TYPE_SUBCATEGORY = 0;

        private int type;

        public Model(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public static class SubcategoryModel extends Model {
        private Subcategory subcategory;

        public SubcategoryModel(Subcategory subcategory) {
            super(TYPE_SUBCATEGORY);
            this.subcategory = subcategory;
        }

        public Subcategory getSubcategory() {
            return subcategory;
        }

        final static class ViewHolder {
            TextView header;
        }
    }
}
