/*
 * Shows either an arbitrary web page or a ticket-purchase screen, depending on two arguments read
 * in onCreateView. A URL argument is loaded into a JavaScript-enabled WebView, and its spinner is
 * hidden once the page finishes loading. When the link-type argument maps to the ticket type, the
 * WebView and spinner are hidden and a background image, info text and buy button are shown
 * instead. The buy button opens the concerts URL in another app. onCreateView must run before
 * onClick, because it assigns the lateinit button and analytics fields that onClick reads.
 */
package se.garvera.play.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.ExternalLinkType
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.UrlLinks
import se.kh.play.R

class WebpageFragment : Fragment(), View.OnClickListener {


    companion object {
        const val ARG_WEBPAGE_KEY = "webpage"
        const val ARG_WEB_URL_KEY = "web_url"
    }

    private lateinit var progressBar: ProgressBar
    private var lowMemory: Boolean = false
    private lateinit var buttonBuy: Button
    private lateinit var imageViewBackground: ImageView
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    /**
     * Connectivity is checked before the view is matched, so any click while offline only shows a
     * toast and logs nothing.
     */
    override fun onClick(view: View) {
        if (!DownloadCacheManager.getInstance().hasActiveConnection()) {
            Toast.makeText(
                activity,
                getString(R.string.network_disconnected), Toast.LENGTH_LONG
            ).show()
            return
        }
        // Views are matched by identity against the stored button, and any other view does
        // nothing.
        when (view) {
            buttonBuy -> {
                firebaseAnalytics.logEvent("buy_ticket", null)
                val uri = Uri.parse(UrlLinks.getConcertsUrl())
                // ACTION_VIEW passes the URL to whichever installed app handles it, so the
                // purchase happens outside this fragment.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        firebaseAnalytics = Firebase.analytics

        val view = inflater.inflate(R.layout.fragment_webpage, container, false)
        val webView = view.findViewById(R.id.fragment_webpage_webView) as WebView

        progressBar = view.findViewById(R.id.fragment_webpage_progressbar) as ProgressBar
        // The theme attribute is first resolved to a colour resource id, and that colour is
        // multiplied into the spinner drawable.
        progressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                IconProvider.getAttrResourceId(requireContext(), R.attr.colorAccent)
            ), PorterDuff.Mode.MULTIPLY
        )

        imageViewBackground = view.findViewById(R.id.fragment_webpage_background) as ImageView

        val textViewInfo = view.findViewById(R.id.fragment_webpage_textview_info) as TextView


        buttonBuy = view.findViewById(R.id.fragment_webpage_buttonBuy) as Button
        buttonBuy.setOnClickListener(this)
        // info text and buy button are hidden unless the ticket page is shown
        textViewInfo.visibility = View.GONE
        buttonBuy.visibility = View.GONE

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.WHITE)

        // Only page completion is handled, so the spinner stays visible until the first page
        // finishes loading.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }
        }

        val arguments = arguments
        if (arguments != null) {

            // If the key is absent the value is null and nothing is loaded, leaving a blank white
            // WebView.
            val url = arguments.getString(ARG_WEB_URL_KEY)
            if (url != null) {
                webView.loadUrl(url)

            }
        }

        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is missing, so fromCode receives 0 in that
            // case.
            val externalLinkType = ExternalLinkType.fromCode(arguments.getInt(ARG_WEBPAGE_KEY))
            when (externalLinkType) {
                ExternalLinkType.GSO_BUY_TICKETS -> {

                    val decodedImage = ""

                    Glide.with(activity).load(decodedImage)
                        .placeholder(R.drawable.default_db_image)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageViewBackground)

                    // The concerts page still loads into the WebView even though the next line
                    // hides it, and it replaces any page loaded from the URL argument.
                    webView.loadUrl(UrlLinks.getConcertsUrl())

                    webView.visibility = View.GONE
                    // The spinner is hidden here because onPageFinished would only hide it after a
                    // load that nobody sees.
                    progressBar.visibility = View.GONE
                    textViewInfo.visibility = View.VISIBLE
                    buttonBuy.visibility = View.VISIBLE

                }
                else -> {}
            }
        }


        return view
    }


    override fun onLowMemory() {
        super.onLowMemory()
        lowMemory = true
    }
}
