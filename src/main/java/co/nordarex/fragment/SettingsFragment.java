/*
 * Builds and shows a settings list for a host activity that must implement Callbacks and also be
 * an AuthActivity, since getActivity() is cast to both. refreshSettingsList reads the sign-in
 * state and the romaji preference into two static fields, then rebuilds the items list that
 * SettingsListAdapter renders. It runs in onCreate and again after every sign-in, failed sign-in
 * and sign-out. Row clicks go through onListItemClick, which dispatches on each row's action
 * constant, while checkbox toggles come back through onSettingsCheckBoxChanged. The feedback,
 * review and about screens are handed to the host through callbacks, which are set in onAttach and
 * cleared in onDetach.
 */
package co.nordarex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.nordarex.R;
import co.nordarex.activity.AuthActivity;
import co.nordarex.content.Phrase;
import co.nordarex.db.DatabaseManager;
import co.nordarex.util.ContactsPermissionUtil;
import co.nordarex.util.SharedPreferencesUtils;
import co.nordarex.util.SuperToastUtils;
import co.nordarex.widget.SettingsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements SettingsListAdapter.CheckBoxListener {

    /**
     * Action ids stored in each row model; onListItemClick and onSettingsCheckBoxChanged switch on
     * them, so each must stay unique and match the value given to its row in refreshSettingsList.
     */
    private static final int SETTINGS_ACCOUNT = 0;
    private static final int SETTINGS_CLEAR_HISTORY = 1;
    private static final int SETTINGS_ROMAJI = 2;
    private static final int SETTINGS_FEEDBACK = 3;
    private static final int SETTINGS_PRIVACY_POLICY = 4;
    private static final int SETTINGS_REMOVE_ADS = 5;
    private static final int SETTINGS_REVIEW = 6;
    private static final int SETTINGS_ABOUT = 7;

    /**
     * Implemented by the host activity; onAttach casts the activity to it, and the feedback,
     * review and about rows forward to it.
     */
    public interface Callbacks {
        public void sendFeedback();
        public void showAppListing();
        public void showAboutFragment();
    }

    /**
     * Static, so the values last loaded by loadPreferences are shared by every instance of this
     * fragment; googleAccountName is null when no user is signed in, and onAccountClicked uses
     * that to choose between signing in and offering sign-out.
     */
    private static boolean romaji;
    private static String googleAccountName;

    /**
     * Rows for the list, cleared and refilled in place by refreshSettingsList so that the list
     * object handed to the adapter in onCreate stays the same one.
     */
    private List<SettingsListAdapter.Model> items = new ArrayList<SettingsListAdapter.Model>();
    private SettingsListAdapter settingsListAdapter;
    private Callbacks callbacks;

    private ListView listView;

    public SettingsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The adapter must exist before refreshSettingsList, which ends by calling
        // notifyDataSetChanged on it; getActivity() is usable here because onAttach runs before
        // onCreate.
        settingsListAdapter = new SettingsListAdapter(getActivity(), R.layout.settings_list_item, items);
        // Checkbox changes inside rows are reported back to onSettingsCheckBoxChanged.
        settingsListAdapter.setCheckBoxListener(this);

        refreshSettingsList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement Callbacks fails here with a ClassCastException whose
        // message is the activity's toString(), rather than failing later on the first callback.
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        setupViews(rootView);

        return rootView;
    }

    private void setupViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.settingsList);
        // onListItemClick uses the clicked position as an index into items.
        listView.setAdapter(settingsListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onListItemClick(position);
            }
        });
    }

    @Override
    public void onDestroyView() {

        destroyViews();
        super.onDestroyView();
    }

    private void destroyViews() {

        // Drops the reference once the view hierarchy is torn down; setupViews sets it again on
        // the next onCreateView.
        listView = null;
    }

    @Override
    public void onDetach() {

        // Once this is null, sendFeedback, showAboutFragment and showAppListing can only work
        // while the fragment is attached.
        callbacks = null;
        super.onDetach();
    }

    private void onListItemClick(int position) {

        // Section header rows match neither type and do nothing when clicked; SETTINGS_ROMAJI has
        // no case below because its value changes through the checkbox listener instead.
        if (items.get(position).getType() == SettingsListAdapter.Model.TYPE_SETTINGS) {

            // The cast relies on rows that report TYPE_SETTINGS being SettingsModel instances.
            SettingsListAdapter.SettingsModel settingsModel = (SettingsListAdapter.SettingsModel) items.get(position);

            switch (settingsModel.getAction()) {

                case SETTINGS_ACCOUNT:
                    onAccountClicked();
                    break;
                case SETTINGS_CLEAR_HISTORY:
                    clearHistory();
                    break;
                case SETTINGS_FEEDBACK:
                    sendFeedback();
                    break;
                case SETTINGS_PRIVACY_POLICY:
                    privacyPolicy();
                    break;
                case SETTINGS_REMOVE_ADS:
                    removeAdsClicked();
                    break;
                case SETTINGS_REVIEW:
                    showAppListing();
                    break;
                case SETTINGS_ABOUT:
                    showAboutFragment();
                    break;
            }

        } else if (items.get(position).getType() == SettingsListAdapter.Model.TYPE_GOOGLE_PLUS) {

            // The account row at the top leads to the same sign-in or sign-out flow as the
            // SETTINGS_ACCOUNT action.
            onAccountClicked();
        }
    }

    private void removeAdsClicked() {

        // Opens the store page of the separate premium package through a market URI; startActivity
        // throws ActivityNotFoundException if no installed app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=co.nordarex.premium"));
        startActivity(intent);
    }

    private void privacyPolicy() {

        // Opens the privacy policy page in whichever app handles web links.
        Intent showPage = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://studysite.example/privacy-policy/"));
        startActivity(showPage);
    }

    private void onAccountClicked() {

        // Three cases in order: without contacts permission only the permission dialog is shown;
        // with a signed-in account a yes/no dialog offers sign-out; otherwise the host
        // AuthActivity starts sign-in.
        if (!ContactsPermissionUtil.hasContactsPermission(getActivity())) {

            ContactsPermissionUtil.getDialog(getActivity()).show();

        } else if (googleAccountName != null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.google_account);
            alertDialogBuilder.setMessage(R.string.sign_out)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming signs out through the host and rebuilds the list; the No
                            // button only cancels the dialog and leaves the account as it was.
                            googleAccountSignOut();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {

            ((AuthActivity) getActivity()).signIn(new AuthActivity.AuthCallbacks() {

                @Override
                public void onSignedIn(String email) {
                    // The email is stored at once, but refreshSettingsList then reloads
                    // googleAccountName from the host's signed-in state anyway.
                    googleAccountName = email;
                    refreshSettingsList();
                }

                @Override
                public void onSignInFailed() {
                    // Rebuilding after a failed attempt resets the account row to whatever the
                    // host reports.
                    refreshSettingsList();
                }

                @Override
                public void onSignedOut() {
                    refreshSettingsList();
                }
            });
        }
    }

    private void clearHistory() {
        // getHistory returns the newest 20 entries, so it is read again until History is empty.
        List<Phrase> history;
        // The loop ends only when getHistory comes back empty, and each pass deletes every
        // returned entry by id; a history of 45 entries would take reads of 20, 20 and 5, then a
        // final empty read.
        while (!(history = DatabaseManager.getHistory(getActivity())).isEmpty()) {
            for (Phrase p : history) {
                DatabaseManager.removeFromHistory(getActivity(), p.getId());
            }
        }

        // The toast is shown only after the loop, when no entries are left.
        SuperToastUtils.makeToast(getActivity(), getString(R.string.history_erased));
    }

    private void sendFeedback() {
        callbacks.sendFeedback();
    }

    private void showAboutFragment() {
        callbacks.showAboutFragment();
    }

    private void showAppListing() {
        callbacks.showAppListing();
    }

    private void setRomajiPreference(boolean isChecked) {
        // Updates the shared static copy and stores the value, so the next loadPreferences reads
        // back the same setting.
        romaji = isChecked;
        SharedPreferencesUtils.setRomajiPreference(getActivity(), romaji);
    }

    private void loadPreferences() {

        // The host must be an AuthActivity; when it reports no signed-in user the name becomes
        // null, which the account row and onAccountClicked treat as signed out.
        if (((AuthActivity) getActivity()).isSignedIn()) {
            googleAccountName = ((AuthActivity) getActivity()).getSignedInUser();
        } else {
            googleAccountName = null;
        }

        romaji = SharedPreferencesUtils.getRomajiPreference(getActivity());
    }

    private void refreshSettingsList() {

        // Preferences are reloaded first because the rows below copy googleAccountName and romaji
        // into their models.
        loadPreferences();

        items.clear();
        // The order of these adds is the order of the rows, and each action id ties a row back to
        // the switch in onListItemClick.
        items.add(new SettingsListAdapter.GooglePlusModel(SETTINGS_ACCOUNT, googleAccountName));
        items.add(new SettingsListAdapter.SectionModel("History"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_CLEAR_HISTORY, "Clear History", "Clear all recently viewed phrases"));
        items.add(new SettingsListAdapter.SectionModel("Language"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_ROMAJI, "Rōmaji", getString(R.string.show_romaji), romaji));
        items.add(new SettingsListAdapter.SectionModel("Application"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_FEEDBACK, "Feedback", "Send your thoughts and suggestions"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_PRIVACY_POLICY, "Privacy Policy", null));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_REMOVE_ADS, "Remove Ads", "Download the Ad-free version from Google Play\u2122"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_REVIEW, "Review", "Review this app on Google Play"));
        items.add(new SettingsListAdapter.SettingsModel(SETTINGS_ABOUT, "About", "About Japanese Phrases"));

        // Needed so the list view redraws with the rebuilt rows.
        settingsListAdapter.notifyDataSetChanged();
    }

    private void googleAccountSignOut() {

        ((AuthActivity) getActivity()).signOut();
        // Rebuilding after signOut reads the host's new state, so googleAccountName becomes null
        // if the host no longer reports a signed-in user.
        refreshSettingsList();
    }

    @Override
    public void onSettingsCheckBoxChanged(int action, boolean isChecked) {

        // Only the romaji action is handled here; checkbox changes with any other action id are
        // ignored.
        switch (action) {

            case SETTINGS_ROMAJI:
                setRomajiPreference(isChecked);
                break;
        }
    }
}
