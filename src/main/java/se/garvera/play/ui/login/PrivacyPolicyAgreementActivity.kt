/*
 * Shows the privacy policy and lets the user agree to it before creating an account. The setup
 * matches the plain policy screen: a toolbar whose up arrow acts as back and, on first creation
 * only, a WebpageFragment given the policy URL under web_url. The agree button in the layout also
 * starts SignUpActivity. Since this activity is not finished, it stays beneath sign-up and back
 * returns to it.
 */
package se.garvera.play.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import se.garvera.play.ui.WebpageFragment
import se.garvera.play.util2.UrlLinks
import se.kh.play.R

/**
 * An activity for showing the privacy policy
 */
class PrivacyPolicyAgreementActivity : AppCompatActivity() {


    private fun showInfoFragment() {
        // open privacyFragment
        val fragment = WebpageFragment()
        val args = Bundle()
        args.putString("web_url", UrlLinks.getPrivacyUrl())
        fragment.arguments = args
        supportFragmentManager.beginTransaction()
            .add(R.id.content_frame, fragment, "INFO_FRAGMENT_TAG")
            .commit()

    }

    private fun startSignUp(view: View) {
        // An explicit intent from this activity opens SignUpActivity as a new screen on top.
        val signupIntent = Intent(this@PrivacyPolicyAgreementActivity, SignUpActivity::class.java)
		startActivity(signupIntent)
	}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy_agreement)
        val toolbar = findViewById<Toolbar>(R.id.privacy_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        val createAccountButton = findViewById<Button>(R.id.activity_privacy_policy_agreement_button_agree)
        // Tapping agree is the only path from this screen to sign-up; up and back just leave.
        createAccountButton.setOnClickListener { startSignUp(it) }
        // A recreated activity gets its policy fragment back from the saved state.
        if (savedInstanceState == null) showInfoFragment()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // As on the plain policy screen, the up arrow is routed to back rather than to a parent
        // activity, and any other item gets default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
