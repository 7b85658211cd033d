package se.garvera.play.service.push

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import se.garvera.play.config.BroadcastActions
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.util2.AppState

/**
 * Service for pushnotifications
 */
class GSOFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = GSOFirebaseMessagingService::class.java.simpleName

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A new token marks pending changes and broadcasts concertsUpdatedAction so listeners
        // refresh. If AppState is null, only the broadcast is sent.
        val appState = AppState.getInstance()
        appState?.hasPendingChanges = true
        // The next fetches of the concerts and the calendar then ask the server, not the local datastore.
        DownloadCacheManager.getInstance().setCalendarSynced(false)
        DownloadCacheManager.getInstance().setConcertsSynced(false)
        val intent = Intent()
        intent.action = BroadcastActions.concertsUpdatedAction
        sendBroadcast(intent)

        Log.d("test", "Refreshed token: $token")
    }
}
