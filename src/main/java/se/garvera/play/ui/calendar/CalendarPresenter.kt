/*
 * Loads the concert calendar for a list view and keeps only concerts that are still upcoming.
 * refresh reuses the concert list held in AppState when it is non-empty and has no pending
 * changes; otherwise it shows a loading state and fetches the calendar over the network. Both
 * paths go through showEvents, which filters the list, copies it into events and stores that same
 * list back into AppState for later refreshes.
 */
package se.garvera.play.ui.calendar

import android.content.Context
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.model.Concert
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util.isFutureDate
import se.garvera.play.util2.AppState
import se.garvera.play.util2.PlayConfig
import se.kh.play.R
import java.util.Date

class CalendarPresenter(private val context: Context, private val delegate: CalendarListView) {

    private val TAG = CalendarPresenter::class.java.simpleName
    val appState = AppState.getInstance()
    @JvmField
    var events = mutableListOf<Concert>()

    fun refresh() {
        // cached is null when AppState is missing, holds no concerts, or has pending changes, and
        // a null here forces a network fetch.
        val cached = appState
                ?.featuredConcerts
                ?.takeIf { it.isNotEmpty() && !appState.hasPendingChanges }

        if (cached != null) {
            showEvents(cached)
            delegate.showCalendar()
        } else {
            delegate.showLoading()
            NetworkApiDelegate().fetchCalendar(object : ResultCallback<List<Concert>>() {
                override fun onSuccess(response: List<Concert>) {
                    appState?.isSynced = true
                    showEvents(response)
                    delegate.showCalendar()
                }

                override fun onError(error: NetworkError) {
                    delegate.showError(context.getString(R.string.no_calendar))
                }
            })
        }
    }

    /**
     * The calendar is marked synced even when events is null; in that case the current list and
     * AppState stay as they were.
     */
    fun showEvents(events: List<Concert>?) {
        DownloadCacheManager.getInstance().setCalendarSynced(true)
        // filter builds a new list before clear runs, so passing this.events itself, as refresh
        // can once AppState holds it, loses no entries.
        events?.filter { isRelevant(it) }?.let {
            this.events.clear()
            this.events.addAll(it)
            appState?.featuredConcerts = this.events
        }
    }

    /**
     * Either way requiresFutureDate() goes, a concert needs a non-null availableFrom in the
     * future: through isFutureDate when the setting is off, through after(Date()) when it is on.
     */
    private fun isRelevant(concert: Concert): Boolean {
        return concert.availableFrom.let {
            it != null && it.isFutureDate() && !PlayConfig.requiresFutureDate()
        } || PlayConfig.requiresFutureDate() && (concert.availableFrom?.after(Date()) == true)
    }
}
