/*
 * Shows the feedback layout as a dialog; tapping Send reads the typed text, hands it to a mail app
 * through a mailto intent with a subject from string resources, then closes the dialog.
 */
package se.garvera.play.ui.feedback.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import se.kh.play.R

/**
 * A text box whose Send hands the feedback to the user's mail app, addressed to the same inbox
 * as the e-mail row in Settings.
 */
class FeedbackDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): FeedbackDialog {
            return FeedbackDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_feedback, container, false)
        val feedbackText = view.findViewById<View>(R.id.dialog_feedback_text) as EditText
        (view.findViewById<View>(R.id.dialog_feedback_send) as Button).setOnClickListener {
            // Sending comes before dismiss, while the fragment is still attached, so getString and
            // startActivity have a host.
            sendFeedback(feedbackText.text.toString())
            dismiss()
        }
        return view
    }

    private fun sendFeedback(text: String) {
        val i = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto uri lets only mail apps answer; the address is encoded to
        // keep the uri valid.
        i.data = Uri.parse("mailto:" + Uri.encode("info@concerthall.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title))
        i.putExtra(Intent.EXTRA_TEXT, text)
        // With no activity or no app that handles mailto, nothing starts and the typed text is
        // dropped.
        if (activity?.packageManager?.let { i.resolveActivity(it) } != null) startActivity(i)
    }
}
