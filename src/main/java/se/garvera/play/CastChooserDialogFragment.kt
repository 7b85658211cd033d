/*
 * Supplies the cast route chooser dialog, building the library's standard MediaRouteChooserDialog
 * but styled with the app's CastDialogTheme instead of the default theme.
 */
package se.garvera.play

import android.content.Context
import android.os.Bundle
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import se.kh.play.R

class CastChooserDialogFragment :  MediaRouteChooserDialogFragment() {
    override fun onCreateChooserDialog(context: Context, savedInstanceState: Bundle?): MediaRouteChooserDialog {
        return MediaRouteChooserDialog(context, R.style.CastDialogTheme)
    }
}
