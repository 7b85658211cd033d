/*
 * Makes the first occurrence of a substring in a TextView's text clickable and routes taps to a
 * callback. linkify attaches a span of this class and then makes sure the view uses
 * LinkMovementMethod, without which spans in a TextView receive no clicks.
 */
package se.garvera.play.util2;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickableLinkSpan extends ClickableSpan {

    private LinkClickListener listener;

    public ClickableLinkSpan(LinkClickListener listener) {
        this.listener = listener;
    }

    public interface LinkClickListener {
        void onLinkClick();
    }

    public static void linkify(TextView textView, String targetString, LinkClickListener listener) {
        CharSequence text = textView.getText();
        String string = text.toString();
        ClickableLinkSpan clickableSpan = new ClickableLinkSpan(listener);

        int start = string.indexOf(targetString);
        // end is computed before the -1 check but used only after it, so when the target is absent
        // the method returns with the text untouched.
        int end = start + targetString.length();
        if (start == -1) return;

        // Text that is already Spannable is marked in place; any other text is copied into a
        // SpannableString, spanned, and set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(clickableSpan, start, end, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }

        MovementMethod m = textView.getMovementMethod();
        // An existing LinkMovementMethod is kept; any other movement method, or none, is replaced
        // with the shared instance.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick();
        }
    }
}
