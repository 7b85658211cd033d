/*
 * Shows one concert's details, opened with "title" and "key" intent extras. onCreate binds the
 * views, shows a placeholder image and hands the key to ConcertDetailPresenter, which reports back
 * through the ConcertView callbacks. showConcert stores the concert, showDetails fills text,
 * banner, duration and genres from it and asks the presenter for the image, which then arrives in
 * showImage. For live concerts a button builds a calendar intent, trying ACTION_INSERT first and
 * ACTION_EDIT when no activity handles it. When the activity is destroyed the presenter is told to
 * save any favorite change.
 */
package se.garvera.play.ui.calendar

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.CalendarContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.chip.ChipGroup
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Date

import se.garvera.play.config.Partner
import se.garvera.play.model.Concert
import se.garvera.play.ui.concert.ConcertDetailPresenter
import se.garvera.play.ui.concert.ConcertView
import se.garvera.play.ui.genre.GenreBinder
import se.garvera.play.util2.ImageAspectSizer
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.Utils
import se.kh.play.R

class CalendarDetailActivity : AppCompatActivity(), View.OnClickListener, ConcertView {

    private val simpleName: String = CalendarDetailActivity::class.java.simpleName
    private var title: String? = null
    private lateinit var presenter: ConcertDetailPresenter
    private lateinit var imageViewConcert: ImageView
    private lateinit var imageLiveBanner: ImageView
    private lateinit var buttonCalendar: Button
    private lateinit var textViewTitle: TextView
    private lateinit var textViewInfoLabel: TextView
    private lateinit var textViewConductor: TextView
    private lateinit var textViewDuration: TextView
    private lateinit var textViewLiveEvent: TextView
    private lateinit var textViewAvailability: TextView
    private lateinit var textViewDescription: TextView
    private lateinit var buttonCalendarFade: ImageView
    private lateinit var genreTextView: TextView
    private lateinit var chipGroup: ChipGroup
    private lateinit var genreLayout: LinearLayout
    /**
     * Null until onCreate; analytics?.logEvent in onClick tolerates that.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Set only by showConcert. Every view update and the calendar intent read it, and while it is
     * null those steps do nothing.
     */
    private var concert: Concert? = null

    /**
     * Views are bound after setContentView. The concert is filled in later, in showDetails, so no
     * view reads concert here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.calendar_detail_layout)

        val myToolbar: Toolbar = findViewById(R.id.calendar_detail_toolbar)
        setSupportActionBar(myToolbar)

        analytics = FirebaseAnalytics.getInstance(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // May be null when the extra is missing, in which case the title is set from null.
        title = intent.getStringExtra("title")
        setTitle(title)

        imageViewConcert = findViewById(R.id.media_coverart)
        imageLiveBanner = findViewById(R.id.calendar_detail_layout_imageview_live)
        textViewLiveEvent = findViewById(R.id.live_event)
        textViewTitle = findViewById(R.id.activity_calendar_detail_textview_title)
        textViewConductor = findViewById(R.id.activity_calendar_detail_textview_conductor)
        textViewDuration = findViewById(R.id.media_duration)
        textViewAvailability = findViewById(R.id.activity_calendar_detail_textview_availability)
        textViewInfoLabel = findViewById(R.id.activity_calendar_detail_textview_info)
        textViewDescription = findViewById(R.id.activity_calendar_detail_textview_description)

        buttonCalendar = findViewById(R.id.activity_calendar_detail_button_calendar)
        buttonCalendar.setOnClickListener(this)

        buttonCalendarFade = findViewById(R.id.activity_calendar_detail_imageview_calendar_fade)
        genreTextView = findViewById(R.id.activity_calendar_detail_textview_genre)
        chipGroup = findViewById(R.id.activity_calendar_detail_chipGroup)
        genreLayout = findViewById(R.id.activity_calendar_detail_genre_layout)

        // The placeholder stays until showImage replaces it with the loaded bitmap.
        imageViewConcert.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                IconProvider().getPlaceholderResId()
            )
        )

        // The presenter reports back through the ConcertView callbacks on this activity.
        // showConcert only stores the concert, and showDetails fills the views from it.
        presenter = ConcertDetailPresenter(this, this)

        val concertKey = intent.getStringExtra("key")

        // Without a "key" extra nothing is loaded, so the views keep their layout defaults.
        if (concertKey != null) {
            presenter.loadConcert(concertKey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    private fun showAlert(alertTitle: String, message: String) {
        // Skips the popup while the activity is finishing, since its window may already be going
        // away.
        if (!isFinishing) {
            Utils.showPopupAlert(
                this,
                alertTitle,
                message,
                imageViewConcert
            )
        }
    }

    override fun showMessage(text: String) {
        if (!isFinishing) {
            Utils.showPopupAlert(
                this,
                getString(R.string.error),
                text,
                imageViewConcert
            )
        }
    }

    override fun hideLoading() {
        // Hides the info label and both calendar views only when no concert has been stored. If
        // showConcert ran first, they keep whatever showDetails set.
        if (concert == null) {
            textViewInfoLabel.visibility = View.GONE
            buttonCalendar.visibility = View.GONE
            buttonCalendarFade.visibility = View.GONE
        }
    }

    override fun showConcert(concert: Concert) {
        this.concert = concert
    }

    @SuppressLint("SetTextI18n")
    override fun showDetails() {
        // With no concert stored, only showGenres below runs, and it hides the genre layout.
        concert?.let {
            // INVISIBLE rather than GONE keeps the banner's space in the layout.
            imageLiveBanner.visibility = if (it.isLive()) View.VISIBLE else View.INVISIBLE
            val duration: String = it.formatDuration(this)

            textViewConductor.text = it.getLocalizedComposer()
            textViewTitle.text = it.title
            textViewDuration.text = duration

            // Nothing here sets the view back to visible, so an empty duration hides it for the
            // rest of this activity.
            if (duration.isEmpty()) {
                textViewDuration.visibility = View.GONE
            }

            textViewDescription.text = it.description
            textViewAvailability.text = it.getAvailabilityText(this)

            // The calendar button and its fade are shown only for live concerts; otherwise they
            // keep their layout state or the state hideLoading set.
            if (it.isLive()) {
                buttonCalendar.visibility = View.VISIBLE
                buttonCalendarFade.visibility = View.VISIBLE

                // Sets, not adds, the description's bottom padding to the button height, leaving
                // room below the text where the calendar button appears.
                textViewDescription.setPadding(
                    textViewDescription.paddingLeft,
                    textViewDescription.paddingTop,
                    textViewDescription.paddingRight,
                    resources.getDimensionPixelSize(R.dimen.button_height)
                )
            }

            // Overwrites the duration text set a few lines above, trimming it in one branch.
            setDurationText(it.isLive(), duration)
            presenter.loadImage()
        }

        showGenres()
    }

    override fun showImage(bitmap: Bitmap) {
        imageViewConcert.setImageBitmap(bitmap)
        // Resizes the image view's height from the bitmap's proportions, passing the concert
        // drawable and false along to ImageAspectSizer.
        ImageAspectSizer.adjustImageHeightForDevice(this, bitmap, imageViewConcert, R.drawable.concert, false)
    }

    @SuppressLint("SetTextI18n")
    private fun setDurationText(isLive: Boolean, duration: String) {
        // Compares a fixed string with the partner code, so the branch is chosen by the
        // Partner.KHPLAY configuration, not by the concert.
        if ("khplay" == Partner.KHPLAY.code) {
            textViewLiveEvent.visibility = if (isLive) View.VISIBLE else View.GONE
            // The genres are appended once, by GenreBinder in showGenres.
            textViewDuration.text = duration.trim()
        } else {
            // Other partners never show the live-event label and keep the duration untrimmed.
            textViewLiveEvent.visibility = View.GONE
            textViewDuration.text = duration
        }
    }

    private fun showGenres() {
        // GenreBinder gets the resolved names together with the duration, genre text, chip group
        // and layout views, and fills them.
        concert?.genres?.let { genre ->
            val genreList = presenter.resolveGenreNames(genre)
            GenreBinder.bindGenres(
                this,
                layoutInflater,
                genreList,
                textViewDuration,
                genreTextView,
                chipGroup,
                genreLayout
            )
        }

        // A concert with no genres, or no concert at all, hides the whole genre block.
        if (concert?.genres == null) {
            genreLayout.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.activity_calendar_detail_button_calendar -> {
                addToCalendar()
                // Logged after addToCalendar returns, whether or not a calendar activity was
                // started.
                analytics?.logEvent("add_to_calendar", null)
            }
        }
    }

    private fun addToCalendar() {
        // The begin time comes from availableFrom, the same field the calendar list shows as the
        // availability date.
        val liveFrom: Date? = concert?.availableFrom
        val address = PlayConfig.getAddress()

        concert?.let { concert ->
            try {
                // The end time adds concert.duration multiplied by 60·1000, so duration is taken
                // as minutes: a duration of 90 ends 5,400,000 ms after the begin time. A null
                // availableFrom counts the end from 0.
                val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, liveFrom?.time)
                    .putExtra(
                        CalendarContract.EXTRA_EVENT_END_TIME,
                        (liveFrom?.time ?: 0L) + concert.duration * 60 * 1000)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    .putExtra(
                        CalendarContract.Events.TITLE,
                        Utils.getAppLabel(this) + ": " + concert.title
                    )
                    .putExtra(CalendarContract.Events.DESCRIPTION, concert.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, address)
                    .putExtra(
                        CalendarContract.Events.AVAILABILITY,
                        CalendarContract.Events.AVAILABILITY_FREE
                    )

                // A calendar activity is started only if it is exported. Starting a non-exported
                // activity of another app throws SecurityException. No activity at all goes to the
                // ACTION_EDIT fallback.
                if (intent.resolveActivityInfo(packageManager, intent.flags)?.exported ?: throw ActivityNotFoundException()) {
                    startActivity(intent)
                }
            } catch (activityNotFoundException: ActivityNotFoundException) {
                // Same extras as the insert intent, only with ACTION_EDIT. An exception thrown
                // inside this catch block does not reach the general catch below.
                val intent = Intent(Intent.ACTION_EDIT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, liveFrom?.time)
                    .putExtra(
                        CalendarContract.EXTRA_EVENT_END_TIME,
                        (liveFrom?.time ?: 0L) + concert.duration * 60 * 1000)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    .putExtra(
                        CalendarContract.Events.TITLE,
                        Utils.getAppLabel(this) + ": " + concert.title
                    )
                    .putExtra(CalendarContract.Events.DESCRIPTION, concert.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, address)
                    .putExtra(
                        CalendarContract.Events.AVAILABILITY,
                        CalendarContract.Events.AVAILABILITY_FREE
                    )

                // Starts the edit activity only when one resolves and is exported; otherwise the
                // button does nothing.
                if (intent.resolveActivityInfo(packageManager, intent.flags)?.exported == true) {
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Any other failure from the insert attempt is only logged to Crashlytics; the
                // user gets no message.
                FirebaseCrashlytics.getInstance().log("Cannot showEventCalendar ${e.message}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including configuration changes that recreate the activity.
        presenter.saveFavoriteChange()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, simply finishes this activity.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Runs once, when the class is first initialized, so it takes effect before any instance
         * inflates its layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
