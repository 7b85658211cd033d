/*
 * Builds the settings page: a RecyclerView of titles from PlayConfig.getSettingsMenu plus a
 * version label. onCreateView inflates the layout, sets a layout manager, fills the adapter and
 * only then calls configureMenuIndices, which may move the position fields. onItemClick matches
 * the tapped position against those fields. Depending on the match, it opens the profile or video
 * quality page in the content frame, shows the feedback dialog, opens the store, intro or policy
 * screen, or starts a feedback email.
 */
package se.garvera.play.ui.profile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import se.garvera.play.config.Partner
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.WelcomeActivity
import se.garvera.play.ui.feedback.dialog.FeedbackDialog
import se.garvera.play.ui.login.PrivacyPolicyActivity
import se.garvera.play.ui.info.InfoItem
import se.garvera.play.ui.navigation.NavigationAdapter
import se.garvera.play.ui.navigation.NavigationItemListener
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.Utils
import se.kh.play.R

class SettingsFragment : BaseFragment(), NavigationItemListener {

    /**
     * Each field is the list position whose tap runs that action. configureMenuIndices may
     * reassign them, and setting one to -1 puts its action beyond any non-negative position.
     */
    private var profileIndex = 0
    private var videoQualityIndex = 1
    private var feedbackIndex = 2
    private var openMarketIndex = 3
    private var introIndex = 4
    private var privacyIndex = 5
    private var emailIndex =  6

    private lateinit var menuList: Array<String>

    /**
     * This list is reused across view creations, so setupMenu clears it before refilling.
     */
    private var menuItems: ArrayList<InfoItem> = ArrayList()

    protected lateinit var menuListView: ListView

    private var recyclerView: RecyclerView? = null
    lateinit var adapter: NavigationAdapter


    private var popupWindow: PopupWindow? = null


    private fun showProfileFragment() {
        val fragment = ProfileFragment()
        // The page replaces settings in the content frame and is recorded on the back stack under
        // MY_PROFILE, so back returns to settings; with a null fragment manager nothing happens.
        fragmentManager?.beginTransaction()
            ?.replace(R.id.content_frame, fragment)
            ?.addToBackStack("MY_PROFILE")
            ?.commit()
    }

    private fun openPrivacyPolicy() {
        val privacyIntent = Intent(activity, PrivacyPolicyActivity::class.java)
        activity?.startActivity(privacyIntent)
    }

    private fun showVideoQualityFragment() {
        val fragment = VideoQualityFragment()
        fragmentManager?.beginTransaction()
            ?.replace(R.id.content_frame, fragment)
            ?.addToBackStack("VIDEO_QUALITY")
            ?.commit()
    }

    private fun getFeedbackSubject(): String {
        // The result depends only on whether the fixed key khplay equals Partner.KHPLAY.code. If
        // it does, the fixed literal is used; otherwise the email_title resource is used.
        return when {
            "khplay" == Partner.KHPLAY.code -> "Fra\u030an app-anva\u0308ndare Exempelappen"
            else -> getString(R.string.email_title)
        }
    }

    private fun getVersionText(): String {
        // Without an attached activity there is no context, so an empty label is returned.
        // Otherwise a name such as 1.4 becomes the version resource, a space and 1.4, while an
        // empty name stays empty.
        val context = activity?.applicationContext ?: return ""
        var versionName =  Utils.getAppVersionName(context)
        if (versionName != "") {
            versionName = "${getString(R.string.version)} $versionName"
        }
        return versionName
    }


    // NavigationAdapter
    private fun setupMenu() {
        // Adding items in a list
        adapter = NavigationAdapter(this)
        // The adapter is always assigned, but it is only filled and attached to the list when a
        // context exists.
        val context = this.context
        if (context !== null) {
            menuList = PlayConfig.getSettingsMenu(context, "khplay")
            // Clearing first keeps entries from doubling when the view is recreated, for example
            // on returning from the profile page.
            menuItems.clear()
            for (menuTitle in menuList) {
                val infoItem = InfoItem()
                infoItem.name = menuTitle
                menuItems.add(infoItem)
            }
            adapter.items = menuItems
            recyclerView?.adapter = adapter
        }
    }


    // Some partners hide menu entries, which shifts the positions of the rest
    private fun configureMenuIndices() {
        // If neither partner code equals khplay, the defaults stay. Under the HKO branch, for
        // example, feedback becomes -1 and the store moves to 2, so a tap at position 2 opens the
        // store instead of feedback.
        when {
            "khplay" == Partner.HKO.code -> {
                feedbackIndex = -1
                openMarketIndex = 2
                introIndex = 3
                privacyIndex = 4
                emailIndex = 5
            }
            "khplay" == Partner.LAHTI.code -> {
                videoQualityIndex = -1
                introIndex = -1
                feedbackIndex = 1
                openMarketIndex = 2
                privacyIndex = 3
                emailIndex = 4
            }
        }
    }

    private fun showFeedbackDialog() {
        val dialog = FeedbackDialog.newInstance()
        // The dialog uses the activity's fragment manager, and without an activity it is not
        // shown.
        activity?.supportFragmentManager?.let { dialog.show(it, dialog.tag) }
    }

    fun openMarket() {
        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.data = Uri.parse("market://details?id=se.kh.play")
        try {
            startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            // Without an app store nothing handles the intent, and the tap does nothing.
        }
    }

    // NavigationItemListener
    override fun onItemClick(index: Int) {
        // show the page for the clicked menu item
        when (index) {
            // Branches are tried top to bottom and the first equal field wins, so a shared
            // position runs only the earlier action, and a position matching none does nothing.
            profileIndex ->{
                showProfileFragment()
            }
            videoQualityIndex -> {
                showVideoQualityFragment()
            }
            feedbackIndex ->{
                showFeedbackDialog()
            }
            openMarketIndex -> {
                openMarket()
            }
            introIndex -> {
                val introIntent = Intent(activity, WelcomeActivity::class.java)
                introIntent.putExtra("SHOWING_INTRO", true)
                startActivity(introIntent)
            }
            privacyIndex -> {
                openPrivacyPolicy()
            }
            emailIndex-> {
                sendFeedbackEmail(getFeedbackSubject())
            }
        }
	}


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        recyclerView = view?.findViewById(R.id.frag_settings_recyclerview)
        // The layout manager is set before setupMenu attaches the adapter.
        activity?.applicationContext?.let { recyclerView?.layoutManager = LinearLayoutManager(it) }
        setupMenu()

        // update version text
        val versionTextView = view?.findViewById<View>(R.id.fragment_settings_textview_version) as TextView
        versionTextView.text = getVersionText()


        // Only click handling changes here; the titles shown stay as built.
        configureMenuIndices()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        val title = getString(R.string.menu_settings)
        setToolbarTitle(title)
    }

	override fun onStop() {
        super.onStop()
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
    }

    fun sendFeedbackEmail(subject: String) {
        val i = Intent(Intent.ACTION_SENDTO)
        i.data = Uri.parse("mailto:" + Uri.encode("info@concerthall.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, subject)
        // ACTION_SENDTO with a mailto URI targets email apps. If no app resolves it, or there is
        // no activity, nothing is started.
        if (activity?.packageManager?.let { i.resolveActivity(it) } != null) startActivity(i)
    }

}
