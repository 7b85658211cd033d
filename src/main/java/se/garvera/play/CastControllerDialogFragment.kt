/*
 * Supplies the dialog for controlling a cast route that is already selected, building a standard
 * MediaRouteControllerDialog styled with CastDialogTheme; CastDialogFactory returns this fragment.
 */
package se.garvera.play

import android.content.Context
import android.os.Bundle
import androidx.mediarouter.app.MediaRouteControllerDialog
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import se.kh.play.R

class CastControllerDialogFragment :  MediaRouteControllerDialogFragment() {
    override fun onCreateControllerDialog(context: Context, savedInstanceState: Bundle?): MediaRouteControllerDialog {
        return MediaRouteControllerDialog(context, R.style.CastDialogTheme)
    }
}
