/*
 * Adds text search to a phrase list. The adapter keeps the caller's full list in originalItems and
 * shows a copied list in items. Filtering happens in a PhraseFilter created on the first getFilter
 * call: performFiltering runs off the UI thread under the Filter contract and builds a new list.
 * publishResults then swaps that list into items, copies it into filteredItems and notifies
 * observers.
 */
package co.nordarex.widget;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import co.nordarex.content.Language;
import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterablePhraseListAdapter extends PhraseListAdapter implements Filterable {
	private PhraseFilter phraseFilter;
	private List<Model> filteredItems;
	private List<Model> originalItems;

	public FilterablePhraseListAdapter(final Context context, final int id, final List<Model> items, final Language language) {
		// The superclass gets a copy, so filtering can replace the displayed list without altering
		// the caller's list held in originalItems.
		super(context, id, new ArrayList<Model>(items), language, SharedPreferencesUtils.getRomajiPreference(context), true);
		originalItems = items;
	}

	public void removeItem(Model model) {
		// Removing from both the shown list and the full list keeps the item gone after the next
		// filter run.
		items.remove(model);
		originalItems.remove(model);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (phraseFilter == null) {
			phraseFilter = new PhraseFilter();
		}
		return phraseFilter;
	}

	private class PhraseFilter extends Filter {
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			FilterResults results = new FilterResults();

			// An empty or null query returns every original item, including non-phrase rows; any
			// other query keeps only TYPE_PHRASE rows that match.
			if (constraint == null || constraint.length() == 0) {
				results.values = new ArrayList<Model>(originalItems);
				results.count = originalItems.size();
			} else {
				List<Model> filteredList = new ArrayList<Model>();

				for (Model model : originalItems) {
					if (model.getType() == Model.TYPE_PHRASE) {
						Phrase phrase = ((PhraseModel) model).getPhrase();
						if (phraseContains(phrase, constraint)) {
							filteredList.add(model);
						}
					}
				}

				results.values = filteredList;
				results.count = filteredList.size();
			}

			return results;
		}

		private boolean phraseContains(final Phrase phrase, final CharSequence constraint) {
			// Matches case-insensitively against the Japanese text, the romaji, or a translation
			// in the adapter's language; for example "ariga" matches the romaji "Arigatou".
			if (phrase.getJapanese().toLowerCase().contains(constraint.toString().toLowerCase()) || phrase.getRomaji().toLowerCase().contains(constraint.toString().toLowerCase())) {
				return true;
			}

			for (Translation translation : phrase.getTranslations()) {
				if (translation.getTranslation().toLowerCase().contains(constraint.toString().toLowerCase()) && translation.getLanguage().getName().equals(language.getName())) {
					return true;
				}
			}

			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {

			if (items != null) {
				items = (List<Model>) results.values;
				if (results.values != null) {
					// filteredItems is set only here, so it stays null until a filter result has
					// been published.
					filteredItems = new ArrayList<Model>((List<Model>) results.values);
				}
				notifyDataSetChanged();
			}
		}
	}

	public Model getFilteredItem(final int position) {
		return filteredItems.get(position);
	}

	public List<Model> getFilteredItems() {
		return filteredItems;
	}

	public ArrayList<Phrase> getFilteredPhrases() {
		ArrayList<Phrase> results = new ArrayList<Phrase>();

		for (Model model : filteredItems) {
			if (model.getType() == Model.TYPE_PHRASE) {
				results.add(((PhraseModel) model).getPhrase());
			}
		}

		return results;
	}
}
