package co.nordarex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;

import co.nordarex.util.SharedPreferencesUtils;

/**
 * Stand-in for Google sign-in: signs in with the first Google account on the device
 * (AccountManager, guarded by the GET_ACCOUNTS permission) and remembers its name
 * in the shared preferences.
 */
public class AuthActivity extends NordaRexActionBarActivity {

    public interface AuthCallbacks {
        void onSignedIn(String email);

        void onSignedOut();

        void onSignInFailed();
    }

    public void signIn(AuthCallbacks callbacks) {
        String email = getSignedInUser();

        if (email == null) {
            try {
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    email = accounts[0].name;
                    SharedPreferencesUtils.setGoogleAccountPreference(this, email);
                }
            } catch (SecurityException e) {
                // No GET_ACCOUNTS permission
            }
        }

        if (email != null) {
            callbacks.onSignedIn(email);
        } else {
            callbacks.onSignInFailed();
        }
    }

    /** The signed-in account's name (an e-mail address), or null. */
    public String getSignedInUser() {
        return SharedPreferencesUtils.getGoogleAccountPreference(this);
    }

    public boolean isSignedIn() {
        return getSignedInUser() != null;
    }

    public void signOut() {
        SharedPreferencesUtils.setGoogleAccountPreference(this, null);
    }
}
