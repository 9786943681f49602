/*
 * Lists the languages from DatabaseManager in a transparent, title-less dialog. A tap stores that
 * language as the preference through SharedPreferencesUtils, tells the optional Callbacks and
 * closes the dialog. setupViews reads the languages into one local list that backs both the
 * LanguageListAdapter and the click handler, so a row position maps straight to its Language.
 */
package co.nordarex.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;
import co.nordarex.content.Language;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.widget.LanguageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LanguagePreferenceDialogFragment extends DialogFragment {

	/**
	 * Set through setCallbacks and not saved in the instance state, so a re-created dialog has no
	 * listener until it is set again.
	 */
	private Callbacks callbacks;
	
	private ListView listView;
	private LanguageListAdapter languageListAdapter;
	private TextView header;
	private ArrayList<LanguageListAdapter.Model> items;
		
	public LanguagePreferenceDialogFragment(){
		this.items = new ArrayList<LanguageListAdapter.Model>();
	}
	
	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = new Dialog(getActivity());
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return d;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_list, container, false);
		setupViews(root);
		return root;
	}

	private void setupLanguages() {
		List<Language> languages = DatabaseManager.getLanguages(getActivity());
		
		items.clear();
		for(Language language: languages)
			items.add(new LanguageListAdapter.LanguageModel(language));		
	}
			
	private void setupViews(View view){

		this.listView = ButterKnife.findById(view, R.id.list);
		
        
        
		// The same list feeds the adapter and the listener, which keeps each row position tied to
		// its language.
		final List<Language> languages = DatabaseManager.getLanguages(getActivity());
		languageListAdapter = new LanguageListAdapter(getActivity(), languages, LanguageListAdapter.Height.SIZE_50DP);        
        
        listView.setAdapter(languageListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// The position indexes the list directly, so the adapter has to show languages in
				// list order.
				onLanguageSelected(languages.get(position));		
			}			
		});
		
	}
	
	@Override
	public void onDestroyView() {
		destroyViews();
		super.onDestroyView();
	}
	
	/**
	 * Releases the view, header and adapter references so the old view tree is not held after the
	 * view is destroyed.
	 */
	private void destroyViews() {
		this.listView = null;
		this.header = null;
		this.languageListAdapter = null;
	}
	
	/**
	 * The preference is stored before the callback runs, so a listener reading it already sees the
	 * new language.
	 */
	private void onLanguageSelected(Language language) {
		SharedPreferencesUtils.setLanguagePreference(getActivity(), language);
		if(callbacks != null)
			callbacks.onPreferredLanguageSelected();
		
		// Closes whether or not a listener was set.
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
	}
	
	/**
	 * Passes no argument; a listener finds the chosen language only in the stored preference.
	 */
	public interface Callbacks {
		public void onPreferredLanguageSelected();
	}
}
