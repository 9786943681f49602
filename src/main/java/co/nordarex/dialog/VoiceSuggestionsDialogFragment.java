/*
 * Lists voice-recognition suggestions in a title-less dialog. The tapped entry is reported through
 * Callbacks, then the dialog closes. Items come from the constructor, while the callback is set
 * separately with setCallbacks. A dialog with no items dismisses itself as soon as it resumes.
 */
package co.nordarex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.nordarex.R;

import java.util.ArrayList;

public class VoiceSuggestionsDialogFragment extends DialogFragment {
	/**
	 * The adapter is built on this same list, so a row position is also an index into it.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ListView listView;
	private ArrayAdapter<String> listAdapter;
	private TextView header;
	private Callbacks callbacks;

	/**
	 * Leaves an empty list, so a dialog made this way closes in onResume.
	 */
	public VoiceSuggestionsDialogFragment() {
		super();
		items = new ArrayList<String>();
	}

	@SuppressLint("ValidFragment")
	public VoiceSuggestionsDialogFragment(ArrayList<String> items) {
		super();

		this.items = items;
	}

	/**
	 * Not kept in saved state. If it is null, a tap only dismisses the dialog.
	 */
	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_list, container, false);

		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// With nothing to choose from, the dialog closes as soon as it is shown.
		if (items.size() == 0) {
			dismiss();

			return;
		}
	}

	private void setupViews(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.list);
		// Each row uses list_item_single_line, with the text placed in its R.id.header view.
		listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_single_line, R.id.header, items);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTextSelected(items.get(position));
			}
		});
	}

	/**
	 * The callback runs before dismiss, so the receiver gets the text while this dialog is still
	 * attached.
	 */
	private void onTextSelected(String text) {
		if (callbacks != null) {
			callbacks.onTextSelected(text);
		}
		dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public interface Callbacks {
		void onTextSelected(String text);
	}
}
