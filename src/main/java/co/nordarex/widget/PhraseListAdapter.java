/*
 * Backs a phrase list with two kinds of row, a phrase row and an empty-state row, both kept in one
 * list of Model objects. getView inflates a row through createView only when no recycled view is
 * passed in, and stores a per-kind ViewHolder in the view's tag. bindView then fills that holder
 * for the current item, and both methods dispatch on the item's type, which also serves as the
 * view type. A phrase row shows Japanese or romaji text, its register and dialect, and a
 * translation in the selected language. The romaji and language setters do not refresh the list by
 * themselves.
 */
package co.nordarex.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.Dialect;
import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhraseListAdapter extends ArrayAdapter<PhraseListAdapter.Model> {
    /**
     * Matches the two Model type constants, TYPE_PHRASE 0 and TYPE_EMPTY 1. getItemViewType
     * returns the type unchanged, so every type must stay below this count.
     */
    protected static final int VIEW_TYPE_COUNT = 2;

    /**
     * Holds the same list that is passed to the super constructor, so ArrayAdapter and this class
     * read one list. The endless adapter in this package appends to it directly.
     */
    protected List<Model> items;

    protected Language language;
    /**
     * Chooses romaji over Japanese for the header of each phrase row when it is next bound.
     */
    private boolean romaji;
    private boolean showCategory;

    public PhraseListAdapter(Context context, int resource, List<Model> items, Language language, boolean romaji, boolean showCategory) {
        super(context, resource, items);
        this.items = items;
        this.language = language;
        this.romaji = romaji;
        this.showCategory = showCategory;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return items == null ? 0 : items.size();
    }

    public List<Model> getItems() {
        return this.items;
    }

    /**
     * Returns a new list holding the Phrase of each phrase row, in list order; empty-state rows
     * are skipped.
     */
    public ArrayList<Phrase> getPhrases() {
        ArrayList<Phrase> phrases = new ArrayList<Phrase>();
        for (Model model : this.items) {
            if (model.getType() == Model.TYPE_PHRASE) {
                PhraseModel phraseModel = (PhraseModel) model;
                phrases.add(phraseModel.getPhrase());
            }
        }
        return phrases;
    }

    /**
     * Appends straight to the backing list and sends no change notification. Callers call
     * notifyDataSetChanged themselves after a batch of adds.
     */
    public void add(Model object) {
        items.add(object);
    }

    @Override
    public Model getItem(int position) {
        return items.get(position);
    }

    public boolean isRomaji() {
        return romaji;
    }

    public void setRomaji(boolean romaji) {
        this.romaji = romaji;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only phrase rows are clickable, so an empty-state row returns false.
        return getItem(position).getType() == Model.TYPE_PHRASE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view already carries the holder for its kind, because the list hands back
        // only views of the same view type.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = createView(inflater, position, parent);
        } else {
            view = convertView;
        }

        // Binding runs for new and recycled views alike, so every field the holder shows must be
        // set on each bind, not only when it has a value.
        bindView(position, view, getItem(position));

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because isEnabled differs from row to row.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The model type doubles as the view type. For example, an empty-state row gets view type
        // 1.
        return getItem(position).getType();
    }

    private View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View result;

        switch (getItemViewType(position)) {
            case Model.TYPE_PHRASE:
                result = createPhraseView(inflater, parent);
                break;
            case Model.TYPE_EMPTY:
                result = createEmptyView(inflater, parent);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }

        return result;
    }

    private void bindView(int position, View view, Model item) {
        switch (getItemViewType(position)) {
            case Model.TYPE_PHRASE:
                // The cast relies on createPhraseView having stored a PhraseModel.ViewHolder in
                // this view's tag.
                bindPhraseView((PhraseModel.ViewHolder) view.getTag(), (PhraseModel) item);
                break;
            case Model.TYPE_EMPTY:
                bindEmptyView((EmptyModel.ViewHolder) view.getTag(), (EmptyModel) item);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }
    }

    private View createPhraseView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.phrase_list_item, parent, false);
        PhraseModel.ViewHolder holder = new PhraseModel.ViewHolder();

        holder.header = (TextView) view.findViewById(R.id.header);
        holder.subheader = (TextView) view.findViewById(R.id.subheader);
        holder.category = (TextView) view.findViewById(R.id.category);
        holder.property = (TextView) view.findViewById(R.id.property);
        holder.dialect = (TextView) view.findViewById(R.id.dialect);

        view.setTag(holder);
        return view;
    }

    private View createEmptyView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.phrase_list_item_category_empty, parent, false);
        EmptyModel.ViewHolder holder = new EmptyModel.ViewHolder();

        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.header = (TextView) view.findViewById(R.id.header);

        view.setTag(holder);
        return view;
    }

    private void bindPhraseView(PhraseModel.ViewHolder holder, PhraseModel item) {
        Phrase phrase = item.getPhrase();

        holder.header.setText(romaji ? phrase.getRomaji() : phrase.getJapanese());

        // Slang is checked first, so a phrase that is both slang and formal is labelled slang.
        String property;
        if (phrase.isSlang()) {
            property = getContext().getString(R.string.slang);
        } else if (phrase.isFormal()) {
            property = getContext().getString(R.string.polite);
        } else {
            property = getContext().getString(R.string.casual);
        }

        holder.property.setText(property);

        // The dialect is fetched through DatabaseManager on every bind. A null result means the
        // phrase has no known dialect.
        Dialect dialect = DatabaseManager.getDialectById(getContext(), phrase.getDialectId());
        if (dialect != null) {
            holder.dialect.setText(dialect.getName());
        }

        // Visibility is set on every bind so that a recycled row that showed a dialect hides it
        // for a phrase without one.
        holder.dialect.setVisibility(dialect == null ? View.GONE : View.VISIBLE);

        showTranslation(holder.subheader, phrase);
    }

    private void bindEmptyView(EmptyModel.ViewHolder holder, EmptyModel item) {
        String message;
        Drawable icon;
        // A custom message wins and always uses the category-empty icon. The offline flag only
        // decides the text and icon when no message is set.
        if (item.getMessage() == null) {
            if (item.isOffline()) {
                message = getContext().getString(R.string.you_are_offline);
                icon = getContext().getResources().getDrawable(R.drawable.ic_warning_grey);
            } else {
                message = getContext().getString(R.string.category_empty);
                icon = getContext().getResources().getDrawable(R.drawable.ic_category_empty);
            }
        } else {
            message = item.getMessage();
            icon = getContext().getResources().getDrawable(R.drawable.ic_category_empty);
        }

        holder.header.setText(message);
        holder.icon.setImageDrawable(icon);
    }

    /**
     * Matches translations by language name rather than by object, and the first match wins. The
     * match branch resets the typeface and the dark colour, because a recycled row may still be
     * grey from the fallback branch.
     */
    private void showTranslation(TextView view, Phrase phrase) {
        for (Translation t : phrase.getTranslations()) {
            if (t.getLanguage().getName().equals(language.getName())) {
                view.setText(t.getTranslation());
                view.setTypeface(null, Typeface.NORMAL);
                view.setTextColor(getContext().getResources().getColor(R.color.jp_dark_grey));
                return;
            }
        }

        // No translation in the selected language: show how many others exist
        view.setTextColor(getContext().getResources().getColor(R.color.jp_grey));
        int count = phrase.getTranslations().size();
        String result;
        if (count > 0) {
            // The count fills the format string, and a plural "s" is appended for more than one.
            // For example, a count of 3 appends "s", while a count of 1 appends nothing.
            result = String.format(getContext().getString(R.string.available_translations_count), count);
            result += count > 1 ? "s" : "";
        } else {
            // A phrase with no translations at all shows the untranslated text instead of a count.
            result = getContext().getString(R.string.untranslated);
        }
        view.setText(result);
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * The new language is used only when rows are next bound.
     */
    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * The type fixed at construction drives the view type, the enabled state and the holder casts
     * in bindView.
     */
    public abstract static class Model implements Serializable {
        public static final int TYPE_PHRASE = 0;
        public static final int TYPE_EMPTY = 1;

        private int type;

        public Model(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public static class EmptyModel extends Model {
        private String message;
        private boolean offline;

        /**
         * Leaves message null, so bindEmptyView chooses its text and icon from the offline flag.
         */
        public EmptyModel(boolean offline) {
            super(TYPE_EMPTY);
            this.offline = offline;
            this.message = null;
        }

        /**
         * Leaves offline false. bindEmptyView shows this message with the category-empty icon.
         */
        public EmptyModel(String message) {
            super(TYPE_EMPTY);
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isOffline() {
            return offline;
        }

        final static class ViewHolder {
            TextView header;
            ImageView icon;
        }
    }

    public static class PhraseModel extends Model {
        private Phrase phrase;

        public PhraseModel(Phrase phrase) {
            super(TYPE_PHRASE);
            this.phrase = phrase;
        }

        /**
         * The new phrase appears only when the row is next bound.
         */
        public void setPhrase(Phrase phrase) {
            this.phrase = phrase;
        }

        public Phrase getPhrase() {
            return phrase;
        }

        final static class ViewHolder {
            TextView header;
            TextView subheader;
            TextView property;
            TextView category;
            TextView dialect;
        }
    }

}
