/*
 * Supplies an ExpandableListView with categories as groups and their subcategories as children.
 * Each group is a Model, and TYPE_CATEGORY is the only type; every create and bind step switches
 * on getGroupType and throws IllegalArgumentException for any other type. CategoryModel puts an
 * All entry with id 0 at the front of its subcategory list. Child rows show All for id 0 and the
 * title otherwise. Views are inflated once and reused through tagged view holders.
 */
package co.nordarex.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.Category;
import co.nordarex.content.Subcategory;

import java.io.Serializable;
import java.util.List;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows in display order; group positions index straight into this list.
     */
    protected List<Model> items;
    /**
     * Must equal the number of distinct group types, because getGroupType returns values from 0 up
     * to this count minus one.
     */
    protected static final int GROUP_TYPE_COUNT = 1;

    private Context context;

    public CategoryExpandableListAdapter(Context context, List<Model> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * type selects the view a group uses; subclasses pass it to the constructor.
     */
    public static abstract class Model implements Serializable {

        public static final int TYPE_CATEGORY = 0;

        private int type;

        public Model(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class CategoryModel extends Model {

        private Category category;
        private List<Subcategory> subcategories;

        public CategoryModel(Category category) {
            super(TYPE_CATEGORY);

            this.category = category;
            if (subcategories != null) {
                subcategories.clear();
            }
            this.subcategories = category.getSubcategories();
            // Example: ids [5, 9] become [0, 5, 9], [0, 5] is left alone, and an empty list
            // becomes [0]. The size check comes first so get(0) cannot throw on an empty list.
            if (subcategories.size() == 0 || subcategories.get(0).getId() != 0) {
                // Add an "All" subcategory to the beginning of the list.
                subcategories.add(0, Subcategory.getEmpty());
            }
        }

        public List<Subcategory> getSubcategories() {
            return subcategories;
        }

        public Category getCategory() {
            return this.category;
        }

        /**
         * Tag on each group view that caches its header and expand indicator, so rebinding skips
         * findViewById.
         */
        static final class ViewHolder {
            TextView header;
            ImageView indicator;
        }

        /**
         * Tag on each child view that caches its single text view.
         */
        static final class ChildViewHolder {
            TextView subheader;
        }
    }

    @Override
    public int getGroupType(int i) {
        return ((Model)getGroup(i)).getType();
    }

    @Override
    public int getGroupTypeCount() {
        return GROUP_TYPE_COUNT;
    }

    private View createView(LayoutInflater inflater, int position, ViewGroup viewGroup) {
        View view = null;
        switch (getGroupType(position)) {
            case Model.TYPE_CATEGORY:
                view = createCategoryView(inflater, viewGroup);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getGroupType(position));
        }
        return view;
    }

    private void bindView(int position, View view, Model item, boolean isExpanded) {
        switch (getGroupType(position)) {
            case Model.TYPE_CATEGORY:
                bindCategoryView((CategoryModel.ViewHolder)view.getTag(), (CategoryModel)item, isExpanded);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getGroupType(position));
        }
    }

    private void bindChildView(int groupPosition, int childPosition, View view, Model item) {
        switch (getGroupType(groupPosition)) {
            case Model.TYPE_CATEGORY:
                bindSubcategoryView((CategoryModel.ChildViewHolder)view.getTag(), childPosition, (CategoryModel)item);
                break;
            default:
                throw new IllegalArgumentException("Unknown child type " + getGroupType(groupPosition));
        }
    }

    private void bindSubcategoryView(CategoryModel.ChildViewHolder viewHolder, int pos, CategoryModel item) {
        Subcategory subcategory = item.getSubcategories().get(pos);
        // Id 0 is the synthetic entry added by CategoryModel, shown as All.
        if (subcategory.getId() == 0) {
            viewHolder.subheader.setText("All");
        } else {
            viewHolder.subheader.setText(subcategory.getTitle());
        }
    }

    private View createCategoryView(LayoutInflater inflater, ViewGroup viewGroup) {
        // Inflated with the parent so layout params apply, but not attached, because the list
        // attaches it itself.
        View view = inflater.inflate(R.layout.category_list_item, viewGroup, false);
        CategoryModel.ViewHolder viewHolder = new CategoryModel.ViewHolder();
        viewHolder.header = (TextView)view.findViewById(R.id.header);
        viewHolder.indicator = (ImageView)view.findViewById(R.id.indicator);
        view.setTag(viewHolder);
        return view;
    }

    private View createSubcategoryView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.category_list_item_child, viewGroup, false);
        CategoryModel.ChildViewHolder viewHolder = new CategoryModel.ChildViewHolder();
        viewHolder.subheader = (TextView)view.findViewById(R.id.header);
        view.setTag(viewHolder);
        return view;
    }

    private void bindCategoryView(CategoryModel.ViewHolder viewHolder, CategoryModel item, boolean isExpanded) {
        Category category = item.getCategory();
        viewHolder.header.setText(category.getTitle());
        // Shows the collapse icon on an open group and the expand icon on a closed one.
        int resId = isExpanded ? R.drawable.ic_indicator_collapse :R.drawable.ic_indicator_expand;
        viewHolder.indicator.setImageResource(resId);
    }

    /**
     * No observer is stored, so notifyDataSetChanged from BaseExpandableListAdapter reaches no
     * view.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Only category groups have children; their count includes the All entry.
        if (getGroupType(i) == Model.TYPE_CATEGORY) {
            return ((CategoryModel)getGroup(i)).getSubcategories().size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int i) {
        return items.get(i);
    }

    @Override
    public Object getChild(int parentPos, int childPos) {
        Category category = ((CategoryModel)getGroup(parentPos)).getCategory();
        return category.getSubcategories().get(childPos);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions and hasStableIds is false, so rows are not tracked across data
        // changes.
        return i;
    }

    @Override
    public long getChildId(int parentPos, int childPos) {
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int pos, boolean isExpanded, View convertView, ViewGroup parentViewGroup) {
        View v = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = createView(inflater, pos, parentViewGroup);
        } else {
            v = convertView;
        }
        bindView(pos, v, items.get(pos), isExpanded);
        return v;
    }

    @Override
    public View getChildView(int parentPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // All child rows share one layout, so any recycled child view can be rebound.
            v = createSubcategoryView(inflater, parent);
        } else {
            v = convertView;
        }
        bindChildView(parentPos, childPos, v, items.get(parentPos));
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even with no groups, so an empty view set on the list is never
        // shown.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPos) {

    }

    @Override
    public void onGroupCollapsed(int groupPos) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Every combined id is 0, so all groups and children share the same id.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }
}
