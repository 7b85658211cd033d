/*
 * Wraps one Parse record of a concert or video as a plain Kotlin model, copying every field once
 * in the constructor so later reads never touch the ParseObject again. Text fields come in three
 * languages, and the localized getters pick one by the current LanguageManager mode; missing
 * native texts fall back to the English ones at construction. Availability logic combines the
 * regular and premium end dates with the user's upgrade state from UserHelper to decide which date
 * to show and whether a concert counts as restricted. Local-file checks ask FileHelper on each
 * call and store the latest path in private fields.
 */
package se.garvera.play.model

import android.content.Context
import com.parse.ParseFile
import com.parse.ParseObject
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.Partner
import se.garvera.play.util.isFutureDate
import se.garvera.play.util.isNullOrEmpty
import se.garvera.play.util.isToday
import se.garvera.play.util2.FileHelper
import se.garvera.play.util2.LanguageMode
import se.garvera.play.util2.LanguageManager
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.R
import java.text.MessageFormat
import java.util.Date
import java.util.Locale

class Concert(concertObject: ParseObject) : Comparable<Concert> {
    var objectId: String = ""
    var title: String? = ""
    var composer: String? = ""
    var conductor: String? = ""
    var description: String? = ""
    var titleNative: String? = ""
    var composerNative: String? = ""
    var conductorNative: String? = ""
    var descriptionNative: String? = ""
    var titleNative2: String? = ""
    var composerNative2: String? = ""
    var conductorNative2: String? = ""
    var descriptionNative2: String? = ""
    var hdVideoDownloadUrl: String? = ""
    var videoStreamUrl: String? = ""
    var sdVideoStreamUrl: String? = ""
    var hdVideoStreamUrl: String? = ""
    var eventUrl: String? = ""
    var remoteFilePathSound: String? = ""
    var sdVideoDownloadUrl: String? = ""
    var selectedVideoUrl: String? = ""
    /**
     * Setting this recomputes imageFileName through DownloadCacheManager; the initial value never
     * runs the setter and the constructor never assigns it, so imageFileName changes only when a
     * caller sets a link.
     */
    var imageLink: String = ""
        set(imageLink) {
            field = imageLink
            imageFileName = DownloadCacheManager.getFileName(imageLink)
        }
    private var localVideoFile: String? = ""
    private var localFile: String? = ""
    private var imageFileName: String = ""
    /**
     * Filled only in the constructor from a youtu.be short link in videoStreamUrl; the private
     * setter keeps outside code from changing it.
     */
    var youtubeId: String? = ""
        private set
    /**
     * Treated as minutes by formatDuration, which splits it into hours and minutes.
     */
    val duration: Int
    var availableFrom: Date? = null
    /**
     * Regular end date, paired with availableToPremium by isPastAvailability and
     * getEffectiveEndDate.
     */
    private var availableUntil: Date? = null
    var availableToPremium: Date? = null
    var live: Boolean = false
    var interview: Boolean = false
    var hidden: Boolean = false
    var pinned: Boolean = false
    val image: ParseFile?
    var imageUrl: String? = null
    var genres: List<String>? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    init {
        objectId = concertObject.objectId
        title = concertObject.getString("title")
        composer = concertObject.getString("composer")
        // The conductor is stored under the Parse key dirigent, here and in both native variants.
        conductor = concertObject.getString("dirigent")
        description = concertObject.getString("description")

        // Each native text falls back to its English value when the Parse field is null or empty,
        // so a localized getter shows English rather than nothing; the English field itself may
        // still be null.
        titleNative = if (isNullOrEmpty(concertObject.getString("titleNative"))) title else concertObject.getString("titleNative")
        composerNative = if (isNullOrEmpty(concertObject.getString("composerNative"))) composer else concertObject.getString("composerNative")
        conductorNative = if (isNullOrEmpty(concertObject.getString("dirigentNative"))) conductor else concertObject.getString("dirigentNative")
        descriptionNative = if (isNullOrEmpty(concertObject.getString("descriptionNative"))) description else concertObject.getString("descriptionNative")

        titleNative2 = if (isNullOrEmpty(concertObject.getString("titleNative2"))) title else concertObject.getString("titleNative2")
        composerNative2 = if (isNullOrEmpty(concertObject.getString("composerNative2"))) composer else concertObject.getString("composerNative2")
        conductorNative2 = if (isNullOrEmpty(concertObject.getString("dirigentNative2"))) conductor else concertObject.getString("dirigentNative2")
        descriptionNative2 = if (isNullOrEmpty(concertObject.getString("descriptionNative2"))) description else concertObject.getString("descriptionNative2")

        duration = concertObject.getInt("duration")
        availableFrom = concertObject.getDate("availableFrom")
        availableUntil = concertObject.getDate("availableUntil")
        availableToPremium = concertObject.getDate("availableToPremium")

        videoStreamUrl = concertObject.getString("videoStreamUrl")
        hdVideoStreamUrl = concertObject.getString("hdVideoStreamUrl")
        sdVideoStreamUrl = concertObject.getString("sdVideoStreamUrl")

        hdVideoDownloadUrl = concertObject.getString("hdVideoDownloadUrl")
        sdVideoDownloadUrl = concertObject.getString("sdVideoDownloadUrl")

        remoteFilePathSound = concertObject.getString("remoteFilePathSound")
        eventUrl = concertObject.getString("eventUrl")

        live = concertObject.getBoolean("isLive")
        interview = concertObject.getBoolean("isInterview")

        image = concertObject.getParseFile("image")
        // imageUrl stays null when the record has no image file.
        imageUrl = if (image != null) image.url else null

        genres = concertObject.getList<String>("genre")
        createdAt = concertObject.createdAt
        updatedAt = concertObject.updatedAt

        if (videoStreamUrl != null &&
            videoStreamUrl!!.contains("https://youtu.be/")
        ) {
            if (videoStreamUrl!!.length > 17) {
                youtubeId = videoStreamUrl!!.substring(17).trim { it <= ' ' }
            }
        }
    }

    /**
     * Returns true if the user needs no upgrade and the concert is past its availability.
     */
    fun isPremiumRestricted(): Boolean {
        return !UserHelper.needsUpgrade() && isPastAvailability()
    }

    /**
     * Returns true if this concert is marked as live
     */
    fun isLive(): Boolean = live

    /**
     * Returns true if this video is an interview
     */
    fun isInterview(): Boolean = interview

    /**
     * Returns true if this concert has a YouTube id or a stream URL
     */
    fun hasAnyVideo(): Boolean = hasYoutubeId() || hasStreamUrl()

    /**
     * Each localized getter reads the language mode on every call, so a language switch takes
     * effect without rebuilding the concert.
     */
    fun getLocalizedTitle(): String? {
        return when (LanguageManager.getLanguageMode()) {
            LanguageMode.ENGLISH -> title
            LanguageMode.NATIVE1 -> titleNative
            LanguageMode.NATIVE2 -> titleNative2
        }
    }

    fun getLocalizedDescription(): String? {
        return when (LanguageManager.getLanguageMode()) {
            LanguageMode.ENGLISH -> description
            LanguageMode.NATIVE1 -> descriptionNative
            LanguageMode.NATIVE2 -> descriptionNative2
        }
    }

    fun getLocalizedComposer(): String? {
        return when (LanguageManager.getLanguageMode()) {
            LanguageMode.ENGLISH -> composer
            LanguageMode.NATIVE1 -> composerNative
            LanguageMode.NATIVE2 -> composerNative2
        }
    }

    fun getLocalizedConductor(): String? {
        return when (LanguageManager.getLanguageMode()) {
            LanguageMode.ENGLISH -> conductor
            LanguageMode.NATIVE1 -> conductorNative
            LanguageMode.NATIVE2 -> conductorNative2
        }
    }

    /**
     * Quality 2 picks the HD download URL and any other value the SD one; the choice is also
     * stored in selectedVideoUrl for later reads.
     */
    fun selectVideoUrl(quality: Int): String? {
        selectedVideoUrl = if (quality == 2) hdVideoDownloadUrl else sdVideoDownloadUrl
        return selectedVideoUrl
    }

    /**
     * Example: 135 gives 2 hour 15 min, 120 gives 2 hour with no minutes part, 45 gives 45 min,
     * and zero or negative values give an empty string; the unit words come from string resources.
     */
    fun formatDuration(context: Context): String {
        return if (duration >= 60) {
            if (duration % 60 > 0) {
                "${duration / 60} " + context.getString(R.string.hour) + " " + duration % 60 + " " + context.getString(R.string.min)
            } else {
                "${duration / 60} " + context.getString(R.string.hour)
            }
        } else if (duration in 1..59) {
            "$duration ${context.getString(R.string.min)}"
        } else {
            ""
        }
    }

    /**
     * Each call asks FileHelper again and overwrites localFile; a null result is returned as an
     * empty string.
     */
    fun getLocalFile(context: Context): String {
        localFile = FileHelper.getAudioFilePath(context, objectId)
        return localFile ?: ""
    }

    fun getLocalVideoFile(context: Context): String {
        // HD file first, SD file as fallback
        val hd = FileHelper.getVideoFilePath(context, objectId, 2)
        // Quality codes 2 and 1 match the HD and SD choice made in selectVideoUrl.
        val sd = FileHelper.getVideoFilePath(context, objectId, 1)
        // If the HD path is empty, the SD path is returned as it is, and it may itself be empty.
        return hd.ifEmpty { sd }
    }

    fun hasLocalFile(context: Context): Boolean {
        localFile = FileHelper.getAudioFilePath(context, objectId)
        // Unlike hasLocalVideo, this checks that the file exists, not just that a path was
        // returned.
        return FileHelper.fileExists(localFile)
    }

    fun hasLocalVideo(context: Context): Boolean {
        localVideoFile = getLocalVideoFile(context)
        // True whenever getLocalVideoFile returns a non-empty path; no existence check is made
        // here, and the path is stored in localVideoFile.
        return (localVideoFile?.length ?: 0) > 0
    }

    fun hasRemoteSound(): Boolean =
        remoteFilePathSound?.isNotEmpty() ?: false

    /**
     * Both URLs must be non-null; empty strings still count as present.
     */
    fun hasDownloadUrls(): Boolean =
        hdVideoDownloadUrl != null && sdVideoDownloadUrl != null

    /**
     * True if any of the three stream URL fields is non-null and non-empty.
     */
    private fun hasStreamUrl(): Boolean =
        hdVideoStreamUrl?.isNotEmpty() == true || sdVideoStreamUrl?.isNotEmpty() == true || videoStreamUrl?.isNotEmpty() == true

    fun hasYoutubeId(): Boolean =
        youtubeId?.isNotEmpty() ?: false

    fun isPlayable(context: Context): Boolean {
        // A local video makes the concert playable even with no stream URL, and the hasLocalVideo
        // call also refreshes localVideoFile.
        return videoStreamUrl?.isNotEmpty() == true || hasLocalVideo(context) || hasStreamUrl()
    }

    /**
     * Returns one of the companion codes rather than a sign: defaultOrder when the object ids
     * differ ignoring case, differentOrder when the same id has a different updatedAt time (null
     * on one side only counts as different), and sameOrder when both match.
     */
    override fun compareTo(other: Concert): Int {
        if (!other.objectId.equals(objectId, true)) {
            return defaultOrder
        }
        return if (other.updatedAt?.time != updatedAt?.time) {
            differentOrder
        } else {
            sameOrder
        }
    }

    /**
     * Compares the localized composer, conductor and title lowercased in the default locale; the
     * query is used as given, so an uppercase character in it never matches, and an empty query
     * matches any concert with one of these fields non-null.
     */
    fun matchesQuery(query: String): Boolean {
        return getLocalizedComposer()?.lowercase(Locale.getDefault())?.contains(query) == true ||
            getLocalizedConductor()?.lowercase(Locale.getDefault())?.contains(query) == true ||
            getLocalizedTitle()?.lowercase(Locale.getDefault())?.contains(query) == true
    }

    /**
     * Returns the availability text: the start date for live videos,
     * otherwise the end date or an all-season text.
     */
    fun getAvailabilityText(context: Context): String {
        // Computed before the live check, so for regular videos the user's upgrade state decides
        // whether the premium or the regular end date is shown.
        val availableUntilDate = getEffectiveEndDate()

        if (live) {
            // Live video: show the start date
            return "${context.getString(R.string.available_on)} ${Utils.formatDateTime(availableFrom, live)}"
        }

        // Regular video
        return if (availableUntilDate == null) {
            if ("khplay" === Partner.KHPLAY.code) {
                ""
            } else {
                context.getString(R.string.available_all_season)
            }
        } else {
            // The resource uses a %@ placeholder, which is rewritten to {0} so MessageFormat can
            // insert the formatted end date.
            MessageFormat.format(
                context.getString(R.string.available_to).replace("%@", "{0}"),
                Utils.formatDate(availableUntilDate)
            )
        }
    }

    /**
     * Returns true if this live video is scheduled for today
     */
    fun isLiveScheduledToday(): Boolean = live && availableFrom.let { it != null && it.isToday() }

    /**
     * Returns true if this live video is scheduled for the future
     */
    fun isLiveScheduledLater(): Boolean = live && availableFrom.let { it != null && it.isFutureDate() }

    /**
     * Returns true if the concert is not live and either the premium end date lies more than
     * a day after the regular end date, or only one of the two dates is set.
     */
    fun isPastAvailability(): Boolean {
        return if (availableUntil != null && availableToPremium != null) {
            // 24*3600000L is one day in milliseconds (86,400,000); a regular end on the 10th and a
            // premium end on the 12th differ by two days, so a non-live concert gives true, while
            // dates within a day of each other give false.
            !(live || availableToPremium!!.time - availableUntil!!.time <= 24*3600000L)
        } else if (availableUntil != null || availableToPremium != null) {
            // With only one date set, any non-live concert counts as past availability; none of
            // the branches compare the dates with the current time, and a live concert gives false
            // in each branch.
            !live
        } else {
            false
        }
    }

    /**
     * Returns the effective end date to display for this video based on user's membership status.
     */
    private fun getEffectiveEndDate(): Date? {
        // Users who need an upgrade see the premium date, others see it too when
        // isPastAvailability holds, and otherwise the regular end date; a null result makes
        // getAvailabilityText show no specific date.
        return if (UserHelper.needsUpgrade()) {
            availableToPremium
        } else if (isPastAvailability()) {
            availableToPremium
        } else {
            availableUntil
        }
    }

    /**
     * Result codes returned by compareTo; they are mutable, so reassigning one changes what every
     * comparison returns.
     */
    companion object {
        var defaultOrder: Int = 0
        var sameOrder: Int = 1
        var differentOrder: Int = 2
    }
}
