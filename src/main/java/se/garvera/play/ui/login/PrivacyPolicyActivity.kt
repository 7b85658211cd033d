/*
 * Shows the privacy policy web page on a screen with its own toolbar. onCreate sets the toolbar up
 * with an up arrow. On first creation only, it then adds a WebpageFragment whose arguments carry
 * the policy URL under the key web_url. The up arrow is handled as the normal back action.
 */
package se.garvera.play.ui.login

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import se.garvera.play.ui.WebpageFragment
import se.garvera.play.util2.UrlLinks
import se.kh.play.R

/**
 * An activity for showing the privacy policy
 */
class PrivacyPolicyActivity : AppCompatActivity() {


    private fun showInfoFragment() {
        // open infoFragment
        val fragment = WebpageFragment()
        val args = Bundle()
        args.putString("web_url", UrlLinks.getPrivacyUrl())
        fragment.arguments = args
        // Adding rather than replacing relies on the frame being empty, which the
        // savedInstanceState check in onCreate keeps true.
        supportFragmentManager.beginTransaction()
                .add(R.id.content_frame, fragment, "INFO_FRAGMENT_TAG")
                .commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        val toolbar = findViewById<Toolbar>(R.id.privacy_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            // activate the 'back'-button
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // A recreated activity gets its policy fragment back from the saved state.
        if (savedInstanceState == null) showInfoFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home; treating it as back returns to
        // whichever screen opened this one, and other items go to the default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
