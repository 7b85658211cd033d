/*
 * Shows the signed-in user's profile screen: the user name, the membership status, a newsletter
 * switch and rows for login, logout and upgrading. onCreateView must run first, because it assigns
 * every lateinit view and sets this fragment as the listener for the click and checked events.
 * onClick then routes each tapped row. Logout goes from confirmLogout to showLogoutPopup, and its
 * yes button calls logOutUser, closes the host activity and opens LoginActivity. Each toggle of
 * the switch is written straight through to UserHelper.
 */
package se.garvera.play.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.parse.ParseUser
import java.text.MessageFormat
import se.garvera.play.config.AccountType
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.Partner
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.WelcomeActivity
import se.garvera.play.ui.login.LoginActivity
import se.garvera.play.ui.premium.UpgradePremiumFragment
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.R

class ProfileFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private lateinit var textViewUserName: TextView

    private lateinit var textViewMembership: TextView
    private lateinit var menusLoggedin: LinearLayout
    private lateinit var menuLogin: LinearLayout
    private lateinit var menuLogout: LinearLayout

    private lateinit var rowMembership: LinearLayout




    /**
     * Logout is only offered while DownloadCacheManager reports an active connection. Otherwise a
     * long toast explains that the server cannot be reached.
     */
    private fun confirmLogout() {
        // App has active connection
        //Alert dialog shows
        if (DownloadCacheManager.getInstance().hasActiveConnection()) {
            showLogoutPopup()
        } else {
            Toast.makeText(activity, getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show()
        }

    }

    private fun showLogoutPopup() {

        // This needs an attached activity, because a null activity makes the cast to
        // LayoutInflater throw.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_window_alert, null)

        val popupWindow = PopupWindow(
                popupView, resources.getDimensionPixelOffset(R.dimen.popup_width),
                resources.getDimensionPixelOffset(R.dimen.popup_height), true)

        val textView = popupView.findViewById<TextView>(R.id.popup_window_alert_textview_content)
        textView.text = getString(R.string.confirm_logout)

        val yesBtn = popupView.findViewById<TextView>(R.id.popup_window_alert_textview_ok)
        // Order on confirm: the user is logged out, the popup is dismissed, the host activity is
        // finished, the login screen is started and a short toast confirms the logout.
        yesBtn.setOnClickListener({
            logOutUser()
            popupWindow.dismiss()
            activity?.finish()
            startActivity(Intent(activity, LoginActivity::class.java))
            Toast.makeText(activity, getString(R.string.logged_out), Toast.LENGTH_SHORT).show()
        })

        val noBtn = popupView.findViewById<TextView>(R.id.popup_window_alert_textview_close)
        noBtn.setOnClickListener({ popupWindow.dismiss() })
        // menuLogout only supplies the window to attach to. The popup is centred on screen and
        // shifted 100 pixels up.
        popupWindow.showAtLocation(menuLogout, Gravity.CENTER, 0, -100)

    }

    private fun logOutUser() {
        // Session ends first. The locally stored concerts and playlists are then cleared.
        ParseUser.logOut()
        val delegate = NetworkApiDelegate()
        delegate.clearLocalConcerts()
        delegate.clearLocalPlaylists()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Fires on every toggle, including one by the user right after setup. The initial
        // isChecked assignment comes before the listener is attached, so it does not fire this.
        UserHelper.setNewsletterSubscribed(isChecked)
    }

    /**
     * Views are compared by identity against the rows bound in onCreateView. A rowMembership click
     * only reaches here when onCreateView registered it, which happens for restricted users.
     */
    override fun onClick(view: View) {
        if (view == menuLogout) {
            confirmLogout()
        } else if (view == menuLogin) {
            val intent = Intent(activity, WelcomeActivity::class.java)
            // WelcomeActivity is opened with false under the SHOWING_INTRO key.
            intent.putExtra("SHOWING_INTRO", false)
            startActivity(intent)
        } else if (view == rowMembership) {
            val upgradePremiumFragment = UpgradePremiumFragment()
            val fragmentManager = fragmentManager
            // The upgrade screen replaces this one in content_frame and is added to the back
            // stack, so Back returns to the profile.
            fragmentManager?.beginTransaction()?.replace(R.id.content_frame, upgradePremiumFragment,
                    "MY_PROFILE")?.addToBackStack("MY_PROFILE")?.commit()
            activity?.setTitle(getString(R.string.premium))
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        /* Inflating the layout for this fragment */
        val rootView = inflater.inflate(R.layout.fragment_my_profile, container, false)
        val activity = getActivity() as AppCompatActivity?
        activity?.supportActionBar?.title = getString(R.string.settings_my_profile)

        // provide a switch for newsletter registration:
        val switchNewsletters = rootView.findViewById(R.id.switch_newsletters) as SwitchCompat
        val isSubscribed = UserHelper.isNewsletterSubscribed()
        // The stored value is applied before the listener is attached, so restoring it does not
        // write back to UserHelper.
        switchNewsletters.isChecked = isSubscribed
        switchNewsletters.setOnCheckedChangeListener(this)
        // The newsletter row and its separator are hidden whenever Partner.KHPLAY's code equals
        // the literal string.
        if ("khplay" == Partner.KHPLAY.code) {
            rootView.findViewById<View>(R.id.row_newsletter).visibility = View.GONE
            rootView.findViewById<View>(R.id.row_newsletter_separator).visibility = View.GONE
        }

        rowMembership = rootView.findViewById(R.id.row_subscription) as LinearLayout
        // Free clients never see the membership row. Other clients see it, but it is only
        // clickable for restricted users.
        if (PlayConfig.playAccess == PlayConfig.PriceTier.free) { //for free client no subscription row
            rowMembership.visibility = View.GONE
        } else if (UserHelper.isRestricted()) {
            rowMembership.setOnClickListener(this)
        }

        menusLoggedin = rootView.findViewById(R.id.rows_logged_in) as LinearLayout
        menuLogin = rootView.findViewById(R.id.row_login) as LinearLayout
        menuLogout = rootView.findViewById(R.id.row_logout) as LinearLayout

        menuLogout.setOnClickListener(this)
        menuLogin.setOnClickListener(this)
        textViewUserName = rootView.findViewById(R.id.textView_login_as) as TextView
        textViewMembership = rootView.findViewById(R.id.textView_membership) as TextView

        // The user name is set even when logged out. In that case the logged-in rows that hold it
        // are hidden just below.
        textViewUserName.text = getString(R.string.login_as) + " " + UserHelper.getUsername()
        // When logged out, the membership text is left as the layout defines it. NORMAL accounts
        // show free membership. A known expiry date shows the premium text, or the trial text for
        // TRIAL or CAMPAIGN accounts. Anything else falls back to free membership.
        if (!UserHelper.isLoggedIn()) {
            menusLoggedin.visibility = View.GONE
            menuLogin.visibility = View.VISIBLE
        } else if (UserHelper.hasUserType(AccountType.NORMAL)) {
            textViewMembership.text = getString(R.string.free_membership)
        } else if (UserHelper.getPremiumExpiryDate() != null) {
            val isTrial = UserHelper.hasUserType(AccountType.TRIAL) || UserHelper.hasUserType(AccountType.CAMPAIGN)
            val formatDate = Utils.formatDate(UserHelper.getPremiumExpiryDate())
            var key = getString(R.string.premium_until)
            if (isTrial) {
                key = getString(R.string.premium_trial_util)
            }
            // The string resources use a "%@" placeholder, which is turned into MessageFormat's
            // {0}. For example, "Premium until %@" becomes "Premium until {0}" and is then filled
            // with the formatted date. MessageFormat also treats single quotes in the text as
            // quoting characters.
            key = key.replace("%@", "{0}")
            textViewMembership.text = MessageFormat.format(key, formatDate)
        } else {
            textViewMembership.text = getString(R.string.free_membership)
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        setTitle(getString(R.string.settings_my_profile))
    }

    /**
     * The title is reset on every visibility hint change, whether the fragment is becoming visible
     * or hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        setTitle(getString(R.string.settings_my_profile))
    }

}
