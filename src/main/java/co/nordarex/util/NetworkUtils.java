package co.nordarex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.nordarex.R;

public class NetworkUtils {

    private NetworkUtils() {

    }

    /**
     * Callback for a network request; the result types depend on the request.
     */
    public static interface NetworkCallback {
        void onSuccess(Object result);

        void onFailure(Object result);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNetworkError(Context context) {
        SuperToastUtils.makeToast(context, context.getString(R.string.network_error));
    }
}
