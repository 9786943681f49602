/*
 * Displays Language objects as rows with a name and a country flag, for both lists and spinner
 * drop-downs. The Height chosen at construction fixes which of two row layouts getView inflates.
 * Every recycled row in one adapter therefore has the same layout, and the ViewHolder tag found on
 * it matches. bindLanguageView fills the cached header and flag views from the language's name and
 * country code on every getView call.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.nordarex.R;
import co.nordarex.content.CountryFlags;
import co.nordarex.content.Language;
import co.nordarex.util.SharedPreferencesUtils;

import java.io.Serializable;
import java.util.List;

public class LanguageListAdapter extends ArrayAdapter<Language> {

	protected List<Language> items;
	protected static final int VIEW_TYPE_COUNT = 1;
	/**
	 * SIZE_40DP selects list_item_language; any other value selects list_item_language_large.
	 */
	public enum Height { SIZE_40DP, SIZE_50DP };
	/**
	 * The language preference is read once when the adapter is built, so later preference changes
	 * do not reach an existing adapter.
	 */
	private Language language;
	private Height height;

	public LanguageListAdapter(final Context context, final List<Language> items, final Height height) {
		super(context, R.layout.list_item_language, items);
		this.items = items;
		this.height = height;
		this.language = SharedPreferencesUtils.getLanguagePreference(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Language getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// All rows report id 0 and view type 0.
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
			convertView = createLanguageView(inflater, parent);
		}

		// Binding runs for recycled views too, so a reused row is overwritten with the current
		// language.
		bindLanguageView((LanguageModel.ViewHolder) convertView.getTag(), getItem(position));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows reuse getView, so they look the same as the closed spinner's row.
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
	
	private void bindView(final int position, final View convertView, final Language model) {
		bindLanguageView((LanguageModel.ViewHolder) convertView.getTag(), model);
	}

	private View createLanguageView(final LayoutInflater inflater, final ViewGroup parent) {
		final View language = inflater.inflate(this.height == Height.SIZE_40DP ? R.layout.list_item_language : R.layout.list_item_language_large, parent, false);
		final LanguageModel.ViewHolder holder = new LanguageModel.ViewHolder();
		holder.header = (TextView) language.findViewById(R.id.header);
		holder.flagIcon = (ImageView) language.findViewById(R.id.flag);
		language.setTag(holder);
		return language;
	}

	private void bindLanguageView(final LanguageModel.ViewHolder holder, final Language model) {
		holder.header.setText(model.getName());
		// The flag drawable is looked up from the country code on each bind rather than cached in
		// the holder.
		holder.flagIcon.setImageDrawable(CountryFlags.getFlagDrawable(getContext(), model.getCountryCode()));
	}

	/**
	 * Serializable wrapper base with a type code; LanguageModel always uses TYPE_LANGUAGE and
	 * holds one Language.
	 */
	public static abstract class Model implements Serializable {
		private int type;

		public static final int TYPE_LANGUAGE = 0;

		public Model(final int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public static class LanguageModel extends Model {
		private Language language;

		public LanguageModel(final Language language) {
			super(TYPE_LANGUAGE);
			this.language = language;
		}

		public Language getLanguage() {
			return language;
		}

		final static class ViewHolder {
			TextView header;
			ImageView flagIcon;
		}
	}
}
