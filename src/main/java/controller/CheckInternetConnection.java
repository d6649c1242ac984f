/*
 * Reports whether the device has an active network: any kind, or only Wi-Fi or Ethernet. The
 * connectivity service is fetched once in the constructor, and both checks read its active network
 * info. Either check returns false when the service or the active network is missing.
 */
package controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInternetConnection {
    private ConnectivityManager connectivityManager;

    public CheckInternetConnection(Context context) {
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean checkWifiConnection() {

        boolean isWifiConnected = false;

        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Ethernet counts as Wi-Fi here, and a network that is still connecting counts as well
            // as a fully connected one.
            if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                if (networkInfo.isConnectedOrConnecting()) {
                    isWifiConnected = true;
                }
            }
        }

        return isWifiConnected;

    }

    /**
     * Any active network type qualifies, so this is true on Wi-Fi or Ethernet as well as on mobile
     * data.
     */
    public boolean checkDataConnection() {

        boolean isDataConnected = false;

        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    isDataConnected = true;
                }
            }
        }

        return isDataConnected;

    }


}
