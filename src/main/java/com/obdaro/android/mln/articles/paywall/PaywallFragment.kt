/*
 * Shows a metered paywall prompt, or tells the host activity to dismiss it when no prompt is
 * needed. Each time the fragment resumes, it reads the prompt text config from settings and the
 * session's paywall status. If a prompt is due, it fills the inflated binding with the title,
 * description, assist text and button label. The button opens the paywall login screen. The email
 * and dial callbacks come from links in the assist text and start the ready-made intent they are
 * given.
 */
package com.obdaro.android.mln.articles.paywall

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.paywall.config.PaywallResources
import com.obdaro.android.mln.databinding.FragmentPaywallMeterBinding
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.data.FontUtils
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.paywall.meter.MeterStatus
import com.newscycle.android.mln.kotlin.extensions.bindOrHide
import timber.log.Timber

class PaywallFragment : Fragment(), AssistTextUtil.PaywallAssistListener {

    private var binding: FragmentPaywallMeterBinding? = null

    /**
     * Every read checks the host activity. A missing activity or one that does not implement
     * PaywallStatusListener fails the `is` test and throws.
     */
    private val listener: PaywallStatusListener
        get() {
            if (activity !is PaywallStatusListener) {
                throw IllegalStateException(
                    "$activity does not implement PaywallStatusListener",
                )
            }
            return activity as PaywallStatusListener
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentPaywallMeterBinding.inflate(inflater, container, false).apply {
            // Without LinkMovementMethod, the clickable spans in the assist text would not respond
            // to taps.
            assistText.movementMethod = LinkMovementMethod.getInstance()
            FontUtils.setTypeface(actionButton, FontUtils.InternalFont.ROBOTO_MEDIUM)
            actionButton.setBackgroundColor(MobileLocalNews.getAppThemeTinter().color)
            actionButton.setOnClickListener {
                val context = it.context
                val intent = PaywallLoginActivity.newIntent(context)
                context.startActivity(intent)
            }
        }
        return binding!!.root
    }

    override fun onResume() {
        super.onResume()

        // The setting is mapped from JSON into PaywallResources. When no value comes back, orNull
        // gives null, and that alone forces a dismissal below.
        val paywallResources = MobileLocalNews.getSettingRetriever().getSettingForKey(
            "PAYWALL_TEXT_CONFIG_OBJECT",
            OkUtil.mapJsonFromString(
                PaywallResources::class.java,
            ),
        ).orNull()
        val session = MLNSession.getExistingInstance(requireContext())
        val paywall = session.paywall
        val status = paywall.status

        val meterStatus: MeterStatus = status.meterStatus

        // Any one of these conditions dismisses the prompt. For example, with count 3 and limit 5,
        // 3 < 5 dismisses it. With count 5 and limit 5, the prompt shows, provided the paywall is
        // enabled, the user is unauthorized and the config exists.
        if (
            !status.isPaywallEnabled ||
            status.isUserAuthorized ||
            meterStatus.count < meterStatus.limit ||
            paywallResources == null
        ) {
            listener.onPaywallDismissed(this)
        } else {
            val promptResources = paywallResources.promptResources
            // Passing this fragment as the assist listener routes the span's email and phone links
            // back to sendEmail and callPhoneNumber.
            val assistString =
                AssistTextUtil.getAssistTextSpan(resources, paywallResources, this).orNull()

            binding?.apply {
                meterTitle.text = promptResources.title
                meterDescription.text = promptResources.description

                assistText.bindOrHide(assistString) { textView, s ->
                    textView.text = s
                }

                actionButton.text = promptResources.action
            }
        }
    }

    /**
     * Only defaultIntent is used. If starting it throws, for example because no app handles it,
     * the error is logged instead of crashing the fragment.
     */
    override fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent) {
        // WARNING this launches
        // an external app - avoid all parameters
        try {
            startActivity(defaultIntent)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch email intent")
        }
    }

    override fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent) {
        // WARNING this launches
        // an external app - avoid all parameters
        try {
            startActivity(defaultIntent)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch dial intent")
        }
    }

    /**
     * The host activity implements this to remove or replace the fragment once no prompt is
     * needed.
     */
    fun interface PaywallStatusListener {
        fun onPaywallDismissed(paywallFragment: PaywallFragment)
    }

    companion object {

        @JvmStatic
        fun newInstance(): PaywallFragment {
            return PaywallFragment()
        }
    }
}
