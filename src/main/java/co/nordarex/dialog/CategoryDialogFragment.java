/*
 * Shows the categories from DatabaseManager as a title-less list dialog, reports the tapped one
 * through Callbacks, then closes. onCreateView inflates the list layout, setupViews fills the
 * shared items list and binds it to a CategoryListAdapter, and the click listener maps the row
 * position back into items. A listener must be set with setCallbacks for the choice to reach
 * anyone; without one the dialog just closes.
 */
package co.nordarex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import co.nordarex.R;
import co.nordarex.content.Category;
import co.nordarex.db.DatabaseManager;
import co.nordarex.widget.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryDialogFragment extends DialogFragment {

	/**
	 * Not written to the saved state, so a re-created dialog has no listener until setCallbacks is
	 * called again.
	 */
	private Callbacks callbacks;
	
	private ListView listView;
	private CategoryListAdapter categoryListAdapter;
	/**
	 * Backs the adapter and is indexed by click position, so rows and entries must stay in the
	 * same order.
	 */
	private ArrayList<CategoryListAdapter.Model> items;
		
	public CategoryDialogFragment(){
		this.items = new ArrayList<CategoryListAdapter.Model>();
	}
	
	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = new Dialog(getActivity());
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_list, container, false);
		setupViews(root);
		return root;
	}

	private void setupCategories() {
		List<Category> categories = DatabaseManager.getCategories(getActivity());
		
		// Clearing first keeps a second setupViews call, such as after the view is re-created,
		// from adding every category twice.
		items.clear();
		for(Category category: categories)
			items.add(new CategoryListAdapter.CategoryModel(category));		
	}
			
	private void setupViews(View view){
		this.listView = (ListView) view.findViewById(R.id.list);
		
        setupCategories();
        
        categoryListAdapter = new CategoryListAdapter(getActivity(), R.layout.list_item_single_line, items);
        
        listView.setAdapter(categoryListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			
				
				// Only rows of TYPE_CATEGORY react to a tap; other row types are ignored.
				if(items.get(position).getType() == CategoryListAdapter.Model.TYPE_CATEGORY) {
					// The cast relies on every category row being a CategoryModel.
					CategoryListAdapter.CategoryModel model = (CategoryListAdapter.CategoryModel) items.get(position);
					onCategorySelected(model.getCategory());
				}
				
			}			
		});
		
	}
	
	private void onCategorySelected(Category category) {
		if(callbacks != null)
			callbacks.onCategorySelected(category);
		// Runs with or without a listener, so a tap on a category always closes the dialog.
		dismiss();
	}
	
	@Override
	public void onDestroyView() {
		destroyViews();
		super.onDestroyView();
	}
	
	/**
	 * Drops the view and adapter references so the fragment keeps nothing from a torn-down view.
	 */
	private void destroyViews() {
		this.listView = null;
		this.categoryListAdapter = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
	}
	
	public interface Callbacks {
		public void onCategorySelected(Category category);
	}
}
