/*
 * Builds two notification channels and registers them with the system, each named by its own id:
 * audio at default importance with no badge, and news at high importance. registerChannels clears
 * and rebuilds the list on each call, and it needs API 26, where NotificationChannel exists.
 */
package se.garvera.play.service.push

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import se.kh.play.R

class NotificationChannels(private val context: Context) {
    private val notificationChannels = ArrayList<NotificationChannel>()
    private val notificationManager: NotificationManager

    init {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun buildChannels() {
        notificationChannels.clear()
        val audioChannel = NotificationChannel(audioChannelId, audioChannelId,
            NotificationManager.IMPORTANCE_DEFAULT)
        audioChannel.setShowBadge(false)
        notificationChannels.add(audioChannel)
        val newsChannel = NotificationChannel(newsChannelId, newsChannelId,
            NotificationManager.IMPORTANCE_HIGH)
        notificationChannels.add(newsChannel)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun registerChannels() {
        buildChannels()
        // If this lookup yields null, the ?. call below skips every channel, so nothing is
        // registered.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        for (notificationChannel in notificationChannels) {
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    fun getNotificationIcon(): Int {
        // API 21 and above get the transparent icon, and older versions get the launcher mipmap.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_app_transparent else R.mipmap.ic_launcher
    }

    companion object {
        const val audioChannelId = "Audio"
        const val newsChannelId = "news"
    }
}
