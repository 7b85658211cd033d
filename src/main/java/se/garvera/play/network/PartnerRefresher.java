/*
 * Runnable that refreshes partner data through ParseHelper.syncPartner, but only while
 * DownloadCacheManager reports an active connection.
 */
package se.garvera.play.network;

import android.content.Context;

import se.garvera.play.config.DownloadCacheManager;

public class PartnerRefresher implements Runnable {
	private Context context;

	public PartnerRefresher(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
        if (DownloadCacheManager.getInstance().hasActiveConnection()) {
			ParseHelper.syncPartner(context);
        }
	}

}
