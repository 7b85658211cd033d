/*
 * Gives the media router library the app's themed dialogs: whenever the library needs a chooser or
 * controller fragment it calls this factory, which returns a new instance each time.
 */
package se.garvera.play

import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

class CastDialogFactory :  MediaRouteDialogFactory() {
    override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
        return CastChooserDialogFragment()
    }

    override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {
        return CastControllerDialogFragment()
    }
}
