/*
 * Checks and requests the GET_ACCOUNTS runtime permission. hasContactsPermission tells whether the
 * permission is in effect. getDialog builds an explanation dialog without showing it: its OK
 * button starts the system permission request, and its neutral button opens a privacy policy page.
 */
package co.nordarex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.util.Linkify;

import co.nordarex.R;

public class ContactsPermissionUtil {

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it back and uses it to recognise this request.
     */
    public static final int RC_PERMISSION = 2018;

    public static boolean hasContactsPermission(@NonNull Activity activity) {
        // Below API 23, permissions are granted at install time, so only newer releases need the
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static AlertDialog getDialog(@NonNull final Activity activity) {
        SpannableString s = new SpannableString(activity.getString(R.string.permission_required_info));
        // Turns any web addresses, email addresses and phone numbers in the message into clickable
        // spans.
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set title
        alertDialogBuilder.setTitle(R.string.permission_required);

        // set dialog message
        alertDialogBuilder
                .setMessage(s)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,int id) {
                        // The outcome arrives asynchronously in the activity, not in this dialog.
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.GET_ACCOUNTS}, RC_PERMISSION);
                    }
                })
                .setNeutralButton(R.string.privacy_policy, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent showPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://website.example/privacy-policy/"));
                        activity.startActivity(showPage);
                    }
                });

        // The dialog is only created here; callers must call show() on it themselves.
        return alertDialogBuilder.create();
    }
}
