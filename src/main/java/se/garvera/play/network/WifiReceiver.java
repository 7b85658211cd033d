/*
 * Mirrors Wi-Fi connection changes into DownloadCacheManager by reading the NetworkInfo carried in
 * the broadcast intent.
 */
package se.garvera.play.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import se.garvera.play.config.DownloadCacheManager;

public class WifiReceiver  extends BroadcastReceiver{
    @Override
	public void onReceive(Context context, Intent intent) {

        // Broadcasts without this extra are ignored. Otherwise the flag follows isConnected, so a
        // disconnect clears it.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null) {
            DownloadCacheManager.getInstance().setOnWifi(info.isConnected());
            if (info.isConnected()) {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String name = wifiInfo.getSSID();
            }
        }

	}
}
