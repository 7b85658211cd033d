/*
 * DeviceSize reads the screen-size bits of the current configuration and maps them to ScreenSize,
 * treating large and xlarge screens as tablets.
 */
package se.garvera.play.util2

import android.content.Context
import android.content.res.Configuration

class DeviceSize(private val context: Context) {

    enum class ScreenSize {
        small,
        normal,
        large,
        xlarge,
        undefined
    }

    fun getScreenSize(): ScreenSize {
        // The mask keeps only the size bits of screenLayout, so other layout flags do not affect
        // the match.
        val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenLayout) {
            Configuration.SCREENLAYOUT_SIZE_SMALL   -> ScreenSize.small
            Configuration.SCREENLAYOUT_SIZE_NORMAL  -> ScreenSize.normal
            Configuration.SCREENLAYOUT_SIZE_LARGE   -> ScreenSize.large
            Configuration.SCREENLAYOUT_SIZE_XLARGE  -> ScreenSize.xlarge
            else                                    -> ScreenSize.undefined
        }
    }

    fun isTablet(): Boolean {
        val sz = getScreenSize()
        // Small, normal and undefined sizes all return false.
        return sz == ScreenSize.large || sz == ScreenSize.xlarge
    }
}
