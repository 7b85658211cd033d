/*
 * Holds app-wide constant values in one object: preference and intent-extra keys, intent action
 * strings, analytics event names, plan and product identifiers, media type strings, URL prefixes,
 * and integer codes for player states and modes. Nested interfaces with companion objects group
 * related names, so callers write AppConstants.IntentActions.ACTION_PLAY. Every member is a
 * compile-time constant except PREFS_NAME, which is a mutable field.
 */
package se.garvera.play.config

object AppConstants {
    interface TrialConstants {
        companion object {
            /**
             * Key under which the start of the trial is stored.
             */
            const val KEY_TRIAL_START_DATE = "APP_TRIAL_START_DATE"
        }
    }

    interface IntentActions {
        companion object {
            /**
             * All six actions share the se.garvera.play.action. prefix, which keeps them apart
             * from system actions and those of other apps; an intent filter must match the full
             * string.
             */
            const val ACTION_MAIN = "se.garvera.play.action.main"
            const val ACTION_START_FOREGROUND = "se.garvera.play.action.startforeground"
            const val ACTION_STOP_FOREGROUND = "se.garvera.play.action.stopforeground"
            const val ACTION_PLAY = "se.garvera.play.action.play"
            const val ACTION_PAUSE = "se.garvera.play.action.pause"
            const val ACTION_SEEK = "se.garvera.play.action.seek"
        }
    }

    interface RequestCodes {
        companion object {
            const val REQUEST_CODE: Int = 101
        }
    }

    const val KEY_COMMAND = "COMMAND"

    const val KEY_CURRENT_POSITION = "CURRENT_POSITION"

    const val KEY_DURATION_IN_SECONDS = "DURATION_IN_SECONDS"

    const val KEY_COMPLETION = "COMPLETION"

    /**
     * Unlike the neighbouring keys, this one is lowercase; keys match by exact string, so writers
     * and readers must both go through this constant.
     */
    const val KEY_SEEK_POSITION = "seek_position"

    interface AnalyticsEvents {
        companion object {
            const val EVENT_ANONYM_USER = "anonym_user"
            const val EVENT_ANONYM_PLAY = "anonym_play"
            const val EVENT_ANONYM_REGISTER = "anonym_register"

            const val EVENT_SIGN_UP = "sign_up"
            const val EVENT_LOGIN = "login"

            const val EVENT_REGISTERED_PLAY = "registered_play"

            const val EVENT_PLAY_AUDIO_IN_CONCERT = "play_audio_in_concert"
            const val EVENT_PLAY_CHROMECAST = "play_chromecast"
            const val EVENT_PLAY_PLAYLIST_ALL_AUDIO = "play_playlist_all_audio"
            const val EVENT_PLAY_PLAYLIST_ALL_VIDEO = "play_playlist_all_video"
            const val EVENT_PLAY_PLAYLIST_ALL_VIDEO_LOCALLY = "play_playlist_all_video_locally"
            const val EVENT_PLAY_PLAYLIST_ALL_VIDEO_CAST = "play_playlist_all_video_cast"
            const val EVENT_PLAY_PLAYLIST_SINGLE_AUDIO = "play_playlist_single_audio"

            const val EVENT_PLAY_CONCERT = "play_concert"
            const val EVENT_PLAY_CONCERT_CAST = "play_concert_cast"
            const val EVENT_PLAY_LIVE_CONCERT = "play_live_concert"


            const val EVENT_BUY_TICKET = "buy_ticket"

            const val EVENT_ADD_TO_CALENDAR = "add_to_calendar"
        }
    }

    @JvmField
    var PREFS_NAME: String = "com.gsoplay.pref"

    const val OPTION_ZERO = 0
    const val OPTION_ONE = 1
    const val OPTION_THREE = 3

    const val KEY_SLOT_ONE = "l1"
    const val KEY_SLOT_TWO = "l2"



    //ASPECT RATIO
    const val ASPECT_RATIO_16_9 = 1.7778f
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000, which fits in Int (max
     * 2,147,483,647); ONE_WEEK_MILLIS converts the same product to Long for use with millisecond
     * timestamps.
     */
    const val ONE_WEEK_MILLIS_INT = 24 * 60 * 60 * 1000 * 7
    const val ONE_WEEK_MILLIS = (24 * 60 * 60 * 1000 * 7).toLong()

    const val PLAN_FREEMIUM = "freemium"
    const val PLAN_PREMIUM = "premium"
    const val PRODUCT_YEARLY_SUBSCRIPTION = "gsoplay_yearly_subscription"

    const val DEFAULT_LIMIT = 183

    // KEYs
    const val KEY_HAS_SET_USER_ACL = "HAS_SET_USER_ACL"

    const val KEY_IMAGE_WIDTH = "IMAGE_WIDTH"
    const val KEY_SHOWING_INTRO = "SHOWING_INTRO"
    const val KEY_QUERY_PREMIUM_DATE = "QUERY_PREMIUM_DATE"
    const val KEY_QUERY_PREMIUM_SUM = "QUERY_PREMIUM_SUM"

    const val KEY_SUBSCRIBED_GOTHENBURG = "SUBSCRIBED_GOTHENBURG"
    const val KEY_COUNTRY = "COUNTRY"
    /**
     * These two keys start with an underscore and are lowercase, unlike the uppercase keys around
     * them, so they must be copied exactly.
     */
    const val KEY_VIDEO_INFO_URL = "_vinfo_url"
    const val KEY_URL = "_url"
    const val KEY_THUMBNAIL_RATIO = "THUMBNAIL_RATIO"
    const val KEY_FAVORITE_CONCERTS = "FAVORITE_CONCERTS"
    const val KEY_FAVORITE_CONCERTS_UPDATED_AT = "FAVORITE_CONCERTS_UPDATED_AT"
    const val KEY_STREAMING_QUALITY = "STREAMING_QUALITY"
    const val KEY_VIDEO_QUALITY = "VIDEO_QUALITY"
    const val KEY_NAVBAR_TITLE = "navbarTitle"


    //Scale Factor
    const val SCALE_FACTOR_A = 57.7
    const val SCALE_FACTOR_B = 11.98
    const val SCALE_FACTOR_C = 0.65

    const val HD_WIDTH = 1280

    const val THUMB_SUFFIX = "_thumb"
    const val TMP_AUDIO_NAME = "tmp_audio"

    const val THUMBNAIL_WIDTH = 600
    const val DEFAULT_IMAGE_WIDTH = 600
    const val IMAGES_DIR = "images"

    // FILE names
    const val PARTNER_IMAGE_FILE = "partner.png"
    const val NAVBAR_IMAGE_FILE = "navbar.png"

    //Tag Name
    const val TAG_MY_PROFILE = "MY_PROFILE"
    const val TAG_CONCERT_MENU = "CONCERT_MENU_TAG"
    const val TAG_BUY_PREMIUM = "BUY_PREMIUM_TAG"
    const val TAG_UPDATE_PREMIUM = "UPDATE_PREMIUM_TAG"
    const val TAG_WEB_FRAGMENT = "WEB_FRAGMENT"
    const val TAG_INFO_FRAGMENT = "INFO_FRAGMENT_TAG"

    //OPTION
    const val OPTION_ONE_ALT = 1
    const val OPTION_TWO_ALT = 2
    const val OPTION_ONE_BETA = 1
    const val OPTION_TWO_BETA = 2
    const val CHOICE_ONE = 1

    const val TYPE_VIDEO_SD = "VIDEO_SD"
    const val TYPE_VIDEO_HD = "VIDEO_HD"
    const val TYPE_AUDIO = "AUDIO"
    const val TYPE_IMAGE = "image"
    const val TYPE_THUMBNAIL = "thumbnail"
    const val TEXT_TYPE = "text"

    /**
     * Each prefix ends where an identifier is appended.
     */
    const val YOUTU_BE_URL = "https://youtu.be/"
    const val VIMEO_PLAYER_URL = "https://player.vimeo.com/"
    /**
     * The url query value is percent-encoded up to the colon (%3A), so anything appended at the
     * end becomes part of that parameter's value.
     */
    const val VIMEO_OEMBED_URL = "https://vimeo.com/api/oembed.json?url=https%3A//vimeo.com/"


    //PlayerState-----------------------------------------------------------------------------------
    const val STATE_IDLE = 0
    const val STATE_PREPARING = 1
    const val STATE_BUFFERING = 2
    const val STATE_PLAYING = 3
    const val STATE_PAUSED = 4
    const val STATE_ENDED = 5
    const val STATE_ERROR = 6
    const val STATE_UNKNOWN = -1

    //Player Mode
    const val MODE_SINGLE = 1
    const val MODE_DUAL = 2
    const val MODE_NONE = 0
    const val MODE_QUAD = 4


}
