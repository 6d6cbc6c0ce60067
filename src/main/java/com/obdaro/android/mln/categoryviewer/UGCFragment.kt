/*
 * Shows a screen that invites readers to send in a story. It offers an email button only when the
 * fragment's arguments carry a comma-separated address string. newInstance stores that string
 * under EXTRA_EMAIL_STRING. onCreateView splits the string into emailList, tints the icon and
 * button with the app theme, and removes a background image on short screens. It also picks the
 * explanation text by whether any address exists. A click builds an ACTION_SEND intent addressed
 * to all stored addresses and opens an app chooser.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.kotlin.extensions.findDrawable

final class UGCFragment : SubcategoryBaseFragment(), View.OnClickListener {
    /**
     * The list is cleared and refilled on every onCreateView, so a recreated view never
     * accumulates duplicate addresses.
     */
    private val emailList = mutableListOf<String>()

    private var explanationView: TextView? = null
    private var titleView: TextView? = null
    private var launchButton: Button? = null
    private var imageView: ImageView? = null

    // Finds a view of the given type, failing with the id's resource name if it is missing or of another type
    private inline fun <reified T : View> View.findRequired(id: Int): T =
        findViewById<View>(id) as? T
            ?: throw IllegalStateException(
                "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}",
            )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or blank string becomes null. That leaves emailList empty, which selects the
        // fallback explanation and hides the button.
        val emailString: String? = arguments?.getString(EXTRA_EMAIL_STRING)?.takeIf { it.isNotBlank() }
        emailList.clear()
        emailString?.split(",")?.let { emailList.addAll(it) }

        val v = inflater.inflate(R.layout.fragment_simple_ugc, container, false)!!
        v.findRequired<ImageView>(R.id.mail_icon).also { view ->
            val themeTinter = MobileLocalNews.getAppThemeTinter()
            view.setImageDrawable(themeTinter.tintDrawable(view.context.findDrawable(R.drawable.ic_email)))
            imageView = view
        }

        // The screen height in pixels is compared with dp(592). When the screen is shorter, the
        // background image is removed entirely rather than just hidden.
        if (inflater.context.resources.displayMetrics.heightPixels < inflater.context.dp(592)) {
            v.findRequired<View>(R.id.image_background).visibility = View.GONE
        }

        titleView = v.findRequired<TextView>(R.id.title).also { view ->
            view.text = view.context.getString(R.string.send_story)
        }

        explanationView = v.findRequired<TextView>(R.id.explanation_view).also { view ->
            view.text = when {
                // The explanation text depends only on whether at least one address was parsed.
                emailList.isNotEmpty() -> view.context.getString(R.string.ugc_explanation)
                else -> view.context.getString(R.string.ugc_shame, "Riverside Courier")
            }
        }

        launchButton = v.findRequired<Button>(R.id.launch_button).also { button ->
            val themeTinter = MobileLocalNews.getAppThemeTinter()
            button.background = themeTinter.tintDrawable(button.background)
            button.text = button.context.getString(R.string.send_a_story)
            button.setOnClickListener(this)

            // The button is hidden, not disabled, so onClick can only run with a non-empty list.
            if (emailList.isEmpty()) button.visibility = View.GONE
        }

        return v
    }

    override val subcatType: SubcategoryType
        get() = SubcategoryType.UGC

    override fun onClick(v: View) {
        val emails = emailList.toTypedArray()

        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_EMAIL, emails)
            .putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.ugc_email_subject, "Riverside Courier"))

        // The chooser lets the user pick a mail app. The result for request code 1 is not handled
        // in this class.
        startActivityForResult(Intent.createChooser(intent, "Pick an app to start building your email"), 1)
    }

    companion object {
        @JvmStatic
        val EXTRA_EMAIL_STRING: String = SubcategoryBaseFragment.TAG + ".EXTRA_EMAIL_STRING"

        @JvmStatic
        fun newInstance(uri: MlnUri, emailString: String): UGCFragment {
            val fragment = UGCFragment()
            val args = SubcategoryBaseFragment.createArguments(uri)
            args.putString(EXTRA_EMAIL_STRING, emailString)
            fragment.arguments = args
            return fragment
        }
    }
}
