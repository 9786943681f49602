/*
 * Denies GET_ACCOUNTS, opens a phrase and taps its flag button, then checks that a permission
 * prompt appears instead of the flag-translation dialog. Its positive button must then request
 * exactly that permission.
 */
package co.nordarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import co.nordarex.activity.PhraseActivity;
import co.nordarex.dialog.FlagTranslationDialogFragment;

/** Without GET_ACCOUNTS, the sign-in needing dialogs give way to the permission prompt. */
public class ContactsPermissionTest extends AppTestCase {

    @Test
    public void deniedPermissionShowsThePromptWhichRequestsIt() {
        // Denied before openPhrase, so PhraseActivity starts without the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        PhraseActivity activity = openPhrase("Greetings", "Everyday greetings", "こんにちは");

        activity.findViewById(R.id.flagButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the latest AlertDialog, so the prompt must be the last dialog shown after the tap.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_required), shadowOf(prompt).getTitle().toString());
        // The flag dialog is tagged with its class name; null means it was never added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FlagTranslationDialogFragment.class.getName()));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only GET_ACCOUNTS may be in the request.
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
