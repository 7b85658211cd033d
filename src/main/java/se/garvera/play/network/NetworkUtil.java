/*
 * Answers connectivity questions from the system ConnectivityManager: which transport is
 * connected, and whether an active network is available.
 */
package se.garvera.play.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static enum NetworkType{
        WIFI, MOBILE, DISCONNECTED
    };

    /**
     * Scans every network in the order the system returns them and reports the first connected one
     * whose type name is WIFI or MOBILE. When both are connected, the earlier entry wins. Other
     * types are skipped, and no match gives DISCONNECTED.
     */
    public static NetworkType getNetworkType(Context context){
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nwInfo = conn.getAllNetworkInfo();
        for (NetworkInfo info : nwInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                return NetworkType.WIFI;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                return NetworkType.MOBILE;
            }
        }

        return NetworkType.DISCONNECTED;

    }

    /**
     * Looks only at the active network and checks isAvailable rather than isConnected; no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }
}
