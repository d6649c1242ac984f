package services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity class
 * 
 * Implements the connection checks
 */
public class ConnectivityService {

	private final ConnectivityManager connectivityManager;

	/**
	 * Constructor
	 * 
	 * Declaring ConnectivityManager
	 */
	public ConnectivityService(Context context)
	{
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Check WiFi connection
	 * 
	 * Checks if user is connected over WiFi
	 */
	public boolean checkWifiConnection()
	{
		if (connectivityManager != null) {
			
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			
			// Ethernet counts as WiFi here, so wired connections satisfy a WiFi-only check. A
			// connection that is still being set up counts as connected.
			if (activeNetwork != null && 
					(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) && 
					activeNetwork.isConnectedOrConnecting())
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Check data connection
	 * 
	 * Checks if the user is connected over data (and at the same time checks if user is connected to WiFi)
	 */

	public boolean checkDataConnection()
	{
		// Any network type counts. A null manager or no active network gives false.
		if (connectivityManager != null) {
			
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			{
				return true;
			}
		}
		
		return false;
	}
}
