/*
 * Feeds a ListView with two kinds of rows: one per translation, showing a country flag, the
 * language name and the translated text, and an add row with optional text, a plus icon and a
 * progress spinner. getView inflates a row through createView only when no recycled view is given,
 * then always refills it through bindView; both pick the layout and binder from the model's type.
 * Each inflated row keeps a ViewHolder in its tag so rebinding skips findViewById. getCount and
 * getItem read the list passed to the constructor directly.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Translation;

import java.util.List;

public class TranslationsListAdapter extends ArrayAdapter<TranslationsListAdapter.Model> {

	/**
	 * Must match the number of Model type constants; ListView expects every getItemViewType result
	 * to lie between 0 and this count minus one, so TYPE_TRANSLATION 0 and TYPE_ADD_ITEM 1 fit a
	 * count of 2.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
	
	private List<Model> items;

	public TranslationsListAdapter(Context context, int resource, List<Model> items) {
		super(context, resource, items);
		this.items = items;
	}
	
    public int getCount() {
        return items.size();
    }

    public Model getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the row's type rather than a per-row value, so every translation row has id 0 and
     * every add row id 1.
     */
    public long getItemId(int position) {
        return items.get(position).getType();
    }
	

	/**
	 * Every row, the add row included, accepts clicks.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // ListView only hands back a recycled view of the same view type, so its tag already holds
        // the matching ViewHolder; a fresh row is inflated only when none is offered.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            row = createView(inflater, position, parent);
        }

        // Binding runs for new and recycled rows alike, so a recycled row never keeps the data of
        // the item it showed before.
        bindView(position, row, getItem(position));

        return row;
    }
	
    @Override
    public boolean areAllItemsEnabled() {
        return true;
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
        View view;

        switch (getItemViewType(position)) {
            case Model.TYPE_TRANSLATION:
                view = createTranslationView(inflater, parent);
                break;

            case Model.TYPE_ADD_ITEM:
                view = createAddItemView(inflater, parent);
                break;

            // Reached only if a Model subclass passes a type other than the two constants.
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }

        return view;
    }

    private void bindView(int position, View row, Model model) {
        switch (getItemViewType(position)) {
            case Model.TYPE_TRANSLATION:
                // The tag cast relies on createView having built this row for the same type.
                bindTranslationView((TranslationModel.ViewHolder) row.getTag(), (TranslationModel) model);
                break;

            case Model.TYPE_ADD_ITEM:
                bindAddItemView((AddItemModel.ViewHolder) row.getTag(), (AddItemModel) model);
                break;

            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }
    }

    private View createTranslationView(LayoutInflater inflater, ViewGroup parent) {
        View row = inflater.inflate(R.layout.translation_list_item, parent, false);

        TranslationModel.ViewHolder holder = new TranslationModel.ViewHolder();
        
        holder.icon = (ImageView) row.findViewById(R.id.flagIcon);
        holder.language = (TextView) row.findViewById(R.id.language);
        holder.translation = (TextView) row.findViewById(R.id.translation);
        
        row.setTag(holder);

        return row;
    }

    private View createAddItemView(LayoutInflater inflater, ViewGroup parent) {
        View row = inflater.inflate(R.layout.translation_list_item_add, parent, false);

        AddItemModel.ViewHolder holder = new AddItemModel.ViewHolder();
        holder.text = (TextView) row.findViewById(R.id.text);
        holder.icon = (ImageView) row.findViewById(R.id.plusIcon);
        holder.progressBar = (ProgressBar) row.findViewById(R.id.progressSpinner);
        row.setTag(holder);

        return row;
    }

    private void bindTranslationView(TranslationModel.ViewHolder holder, TranslationModel model) {
    	Translation translation = model.getTranslation();
    	// The flag drawable is looked up from the language's country code on every bind.
    	holder.icon.setImageDrawable(CountryFlags.getFlagDrawable(getContext(), translation.getLanguage().getCountryCode()));
    	holder.language.setText(translation.getLanguage().getName());
    	holder.translation.setText(translation.getTranslation());
    }

    private void bindAddItemView(AddItemModel.ViewHolder holder, AddItemModel model) {
        // A null text hides the label with GONE so it takes no space; any non-null text, even an
        // empty one, shows it.
        if (model.getText() != null) {
            holder.text.setText(model.getText());
            holder.text.setVisibility(View.VISIBLE);
        } else {
            holder.text.setVisibility(View.GONE);
        }

        // While loading, INVISIBLE keeps the plus icon's space and the spinner shows; otherwise
        // the spinner is GONE and the icon visible.
        holder.icon.setVisibility(model.isLoading() ? View.INVISIBLE : View.VISIBLE);
        holder.progressBar.setVisibility(model.isLoading() ? View.VISIBLE : View.GONE);

        // The flag is cleared as soon as it is drawn, so the spinner appears only on the bind
        // after setLoading(true); the next redraw of this row shows the plus icon again.
        model.setLoading(false);
    }

    /**
     * Base for row data; the type a subclass constructor passes decides the layout, the ViewHolder
     * class and the binder used.
     */
    public static abstract class Model {
        public static final int TYPE_TRANSLATION = 0;
        public static final int TYPE_ADD_ITEM = 1;

        private int type;

        public Model(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class TranslationModel extends Model {
        private Translation translation;

        public TranslationModel(Translation translation) {
            super(TYPE_TRANSLATION);
            this.translation = translation;
        }
        
        public Translation getTranslation() {
            return translation;
        }

        /**
         * Cached child views of a translation row, stored as the row's tag.
         */
        static final class ViewHolder {
        	ImageView icon;
        	TextView language;
        	TextView translation;
        }
    }

    public static class AddItemModel extends Model {

		private String text;
        /**
         * Read and then cleared by bindAddItemView, so setting it true affects only the next bind.
         */
        private boolean loading;

        public AddItemModel(String text) {
            super(TYPE_ADD_ITEM);
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        static final class ViewHolder {
            TextView text;
            ImageView icon;
            ProgressBar progressBar;
        }

    }
}
