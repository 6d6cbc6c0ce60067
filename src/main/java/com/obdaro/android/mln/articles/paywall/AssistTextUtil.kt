/*
 * Builds a SpannableString from the config's assist text and attaches a ClickableSpan over each
 * contact it finds. A click hands the listener both the contact and a ready intent, so the
 * listener decides whether to start that intent or do something else. The view showing the text
 * needs a movement method such as LinkMovementMethod for the spans to receive clicks.
 */
package com.obdaro.android.mln.articles.paywall

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.mln.articles.paywall.config.PaywallResources
import com.google.common.base.Optional

object AssistTextUtil {

    interface PaywallAssistListener {
        fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent)

        fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent)
    }

    /** The assist text with its e-mail address and phone number as links; absent without a text. */
    fun getAssistTextSpan(
        resources: Resources,
        config: PaywallResources,
        listener: PaywallAssistListener,
    ): Optional<CharSequence> {
        // A null, empty or whitespace-only text gives absent; the contacts on their own produce
        // nothing.
        val text = config.assistText?.takeIf { it.isNotBlank() } ?: return Optional.absent()
        val span = SpannableString(text)
        val subject = resources.getString(R.string.paywall_assist_subject)
        link(span, config.assistEmail) {
            // The default intent opens a mailto: address with the subject as EXTRA_SUBJECT; the
            // same subject is also passed to the listener on its own.
            listener.sendEmail(it, subject, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it"))
                .putExtra(Intent.EXTRA_SUBJECT, subject))
        }
        link(span, config.assistPhone) {
            listener.callPhoneNumber(it, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")))
        }
        return Optional.of(span)
    }

    private fun link(span: SpannableString, target: String?, open: (String) -> Unit) {
        if (target.isNullOrEmpty()) return
        // Only the first occurrence is linked, and a contact that does not appear in the text gets
        // no link.
        val start = span.indexOf(target)
        if (start < 0) return
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = open(target)
        }, start, start + target.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
