package se.garvera.play.util

import se.garvera.play.config.Partner
import java.util.Locale

/**
 * Helper function on String that replaces separator characters with
 * underscores and cuts the result to at most 40 characters
 */
internal fun String.toSafeFileName() = try {
    // Each replacement swaps one character for one, so length is unchanged and min(length, 40)
    // keeps substring in range; any exception yields an empty string.
    replace(" ", "_")
        .replace("&", "_")
        .replace(":", "_")
        .replace(",", "_")
        .replace(".", "_")
        .replace("\\", "_")
        .substring(0, kotlin.math.min(this.length, 40))
} catch (e: Exception) {
    ""
}

/**
 * Helper function to check if a string is empty or null
 */
fun isNullOrEmpty(string: String?): Boolean {
    return string.isNullOrEmpty()
}

/**
 * Upper-cases the string in the default locale for the KHPLAY partner build
 */
fun String.toUpperCaseIfKhplay() = if ("khplay" == Partner.KHPLAY.code) this.uppercase(Locale.getDefault()) else this
