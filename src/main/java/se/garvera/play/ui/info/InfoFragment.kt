/*
 * Fills the info screen with a banner and a list of links. onCreateView sets the banner's default
 * text, builds the adapter and fills the list from PlayConfig titles and endpoints. onStart
 * fetches partner details for partner or campaign users, and those details then replace the banner
 * text and load the partner image. A list tap checks the connection and then opens the link,
 * either in the browser or in a WebpageFragment that replaces content_frame.
 */
package se.garvera.play.ui.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import se.garvera.play.config.AccountType
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.ExternalLinkType
import se.garvera.play.model.Partner
import se.garvera.play.model.VideoProvider
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.WebpageFragment
import se.garvera.play.ui.navigation.NavigationAdapter
import se.garvera.play.ui.navigation.NavigationItemListener
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.PreferenceHelper
import se.garvera.play.util2.UrlLinks
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.R

/**
 * Shows a partner banner above a list of info links, each opened in a WebpageFragment or the browser.
 */
class InfoFragment : BaseFragment(), View.OnClickListener, NavigationItemListener {

    private val logTag = "InfoFrag"

    private lateinit var recyclerView: RecyclerView
    private val items: ArrayList<InfoItem> = ArrayList()
    /**
     * Replaced in populateList. openItem indexes it by list position, so it must hold at least as
     * many entries as there are titles.
     */
    private var urls: Array<String?> = arrayOf("")

    lateinit var adapter: NavigationAdapter
    private lateinit var bannerView: InfoBannerView

    private var partnerId: String? = null
    private var videoUrl: String? = null
    private var infoText: String? = null
    private var videoSource: VideoProvider? = null
    private var youtubeId: String? = null

    /**
     * Holds the last opened WebpageFragment. It is cleared in onDestroy and onDetach.
     */
    var currentFragment: Fragment? = null

    private fun bindInfo(partner: Partner) {
        infoText = partner.text
        videoUrl = partner.infoVideoLink

        // An empty or missing partner text leaves the default text set in onCreateView on the
        // banner.
        if (infoText != null && infoText!!.isNotEmpty()) {
            bannerView.infoTextView.text = infoText
        }

        loadPartnerImage(partner)

        updateBannerVisibility()
    }

    private fun loadPartnerImage(partner: Partner) {
        val context: Context? = activity?.baseContext
        if (context != null) {
            // The preference key and the file name are both objectId + "partner.png". For objectId
            // "42", the key is "42partner.png" and the URL is the stored value + "/42partner.png".
            val imageUrl = PreferenceHelper.getStringFromPreference(context,partner.objectId + "partner.png")+"/"+partner.objectId + "partner.png"
            bannerView.imageView.visibility = View.VISIBLE

            // The image URL starts with the stored location of the partner image
            val imageDrawable = IconProvider().getDrawableFromAttr(activity, R.attr.drawable_information_image)
            // The placeholder shows while the image loads, and centerCrop fills the banner image
            // view.
            Glide.with(activity)
                .load(imageUrl)
                .centerCrop()
                .placeholder(imageDrawable)
                .into(bannerView.imageView)
        }
    }

    private fun updateBannerVisibility() {
        val currentVideo = resolveVideoSource()
        // A Vimeo source matches neither branch, so the play button keeps its current state.
        if (currentVideo == VideoProvider.None) {
            //Some information. Display partner picture
            bannerView.setPlayButtonVisible(false)
            Log.d(logTag, "No video, show partner image")
        } else if (currentVideo == VideoProvider.Youtube) {
            //Show the play button only if YouTube is installed
            bannerView.setPlayButtonVisible(Utils.isYoutubeInstalled(activity))
        }
    }

    private fun fetchInfo() {
        val delegate = NetworkApiDelegate()
        delegate.fetchPartnerById(partnerId, object : ResultCallback<Partner>() {
            override fun onSuccess(response: Partner) {
                bindInfo(response)
            }

            // Errors are ignored, so the banner keeps its default text and no partner image is
            // loaded.
            override fun onError(error: NetworkError) {}
        })
    }

    // Stores the detected source and YouTube id, but always reports no video
    private fun resolveVideoSource(): VideoProvider {
        if (videoUrl == null || videoUrl!!.isEmpty()) {
            return VideoProvider.None
        }

        // Only these exact prefixes are recognised. Any other host, or an http URL, counts as no
        // source.
        if (videoUrl!!.startsWith("https://player.vimeo.com/")) {
            videoSource = VideoProvider.Vimeo
        } else if (videoUrl!!.startsWith("https://youtu.be/")) {
            youtubeId = videoUrl!!.substring(17).trim { it <= ' ' }
            videoSource = VideoProvider.Youtube
        } else {
            videoSource = VideoProvider.None
        }
        return VideoProvider.None
    }

    private fun openItem(index: Int) {
        val url = urls[index]
        // The concerts link opens outside the app, and every other link opens inside it.
        if (url == UrlLinks.getConcertsUrl()) {
            openInBrowser(url)
        } else {
            currentFragment = WebpageFragment()
            val arguments = Bundle()
            arguments.putString("web_url", url)
            // The same fixed link type is passed for every item. Only the URL differs.
            arguments.putInt("webpage", ExternalLinkType.UNUSED.code)
            currentFragment?.arguments = arguments

            if (activity != null) {
                // Adding to the back stack under the same tag lets Back return to this list.
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.content_frame, currentFragment as WebpageFragment, "INFO_FRAGMENT_TAG")
                    ?.addToBackStack("INFO_FRAGMENT_TAG")
                    ?.commit()
            }
        }
    }

    private fun openInBrowser(url: String?) {
        val uri = Uri.parse(url)
        // If no app can handle the URI, startActivity throws ActivityNotFoundException.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun populateList() {
        val activity = activity
        if (activity != null) {
            val infoTitles = PlayConfig.getTabNames(activity)
            urls = PlayConfig.getEndpoints()
            items.clear()
            // Titles drive the loop. urls[i] throws if there are fewer endpoints than titles.
            for (i in infoTitles.indices) {
                val infoItem = InfoItem()
                infoItem.name = infoTitles[i]
                infoItem.url = urls[i]
                items.add(infoItem)
            }
            // The adapter must already exist, because it is a lateinit property. That is why
            // onCreateView creates it before calling this.
            adapter.items = items
            recyclerView!!.adapter = adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the fields, including urls and partnerId, across configuration changes.
        retainInstance = true

        if (!isAdded) {
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_information, container, false)
        val headerView = rootView.findViewById<FrameLayout>(R.id.frag_info_framelayout_header)
        // The banner inflates itself into the header frame, so it must be built before bindInfo or
        // loadPartnerImage touch its views.
        bannerView = InfoBannerView(activity, headerView)
        val activity: Activity? = activity

        // Without an activity, recyclerView and adapter stay uninitialised. Any later use of them
        // would throw.
        if (activity != null && activity.applicationContext != null) {
            bannerView.infoTextView.text = PlayConfig.getInfoText(activity.applicationContext)
            recyclerView = rootView.findViewById(R.id.frag_info_recyclerview)
            recyclerView!!.layoutManager = LinearLayoutManager(activity.applicationContext)

            adapter = NavigationAdapter(this)
            populateList()
        }
        return rootView
    }

    override fun onClick(v: View?) {
        //Only warns when there is no internet connection
        val activity = activity
        // A connected state does nothing here.
        val connected: Boolean = DownloadCacheManager.getInstance().hasActiveConnection()
        if (!connected) {
            Toast.makeText(activity, getString(R.string.network_disconnected), Toast.LENGTH_LONG).show()
        }
    }

    override fun onItemClick(index: Int) {
        //If internet is available, open the item
        val activity = activity
        val connected: Boolean = DownloadCacheManager.getInstance().hasActiveConnection()
        if (!connected) {
            Toast.makeText(activity, getString(R.string.network_disconnected), Toast.LENGTH_LONG).show()
        } else {
            // Only runs when a connection is reported, so openItem never starts offline.
            openItem(index)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        currentFragment = null
    }

    override fun onDetach() {
        super.onDetach()
        currentFragment = null
    }

    override fun onStart() {
        super.onStart()
        val helper = UserHelper
        if (helper.hasUserType(AccountType.PARTNER) ||
            helper.hasUserType(AccountType.CAMPAIGN)) {
            // Partner details are fetched again on every start. Users of other types, or without a
            // related id, keep the default banner.
            val id = helper.getRelatedPartnerId()
            if (id != null) {
                partnerId = id
                fetchInfo()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The title is set on every visibility change, whether it becomes visible or hidden.
        val displayTitle = getString(R.string.menu_information)
        setTitle(displayTitle)
    }
}
