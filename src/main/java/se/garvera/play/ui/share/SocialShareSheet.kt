/*
 * Shows a bottom sheet whose layout is data-bound to this fragment. Its buttons call the share
 * methods, each of which hands a fixed app package to Utils.shareToApp.
 */
package se.garvera.play.ui.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import se.garvera.play.databinding.FragmentSocialShareBinding
import se.garvera.play.util2.Utils
import se.kh.play.R

class SocialShareSheet : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): SocialShareSheet {
            return SocialShareSheet()
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding: FragmentSocialShareBinding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_social_share, container, false)

        // Exposes this sheet to the layout so its click bindings can call shareFacebook and
        // shareTwitter.
        binding.shareHandler = this
        // Lets bound LiveData expressions follow this fragment's lifecycle.
        binding.lifecycleOwner = this

        return binding.root
    }

    fun shareFacebook() {
        // context is null once the sheet is detached, and it is passed through as is.
        Utils.shareToApp("com.facebook.katana", context)
    }

    fun shareTwitter() {
        Utils.shareToApp("com.twitter.android", context)
    }
}
