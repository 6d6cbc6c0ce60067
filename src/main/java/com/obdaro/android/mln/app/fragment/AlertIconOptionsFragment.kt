/*
 * Adds an always-shown alerts icon to the host's toolbar. Its submenu either opens the subcategory
 * matching the jump URI given at creation or opens push customization for news alerts. The URI
 * travels in the fragment arguments set by newInstance, so it survives recreation.
 * openRecentAlerts reads it back only when the item is tapped. The icon is tinted with the app
 * theme's colour filter before it is shown.
 */
package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnNavUri

/** The alerts icon of the toolbar: its menu opens the recent alerts (the jump URI's subcategory) or their customization. */
class AlertIconOptionsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and no icon appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val icon = ContextCompat.getDrawable(requireContext(), R.drawable.icon_menu_alerts)
        // getDrawable may return null; the submenu is then added without an icon.
        icon?.colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
        val options = menu.addSubMenu(Menu.NONE, Menu.NONE, 0, R.string.alert_icon_title).setIcon(icon)
        options.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        options.add(R.string.alert_icon_recent).setOnMenuItemClickListener { openRecentAlerts() }
        options.add(R.string.alert_icon_customize).setOnMenuItemClickListener {
            startActivity(PushCustomizationActivity.getLaunchIntent(requireContext(), PushType.NEWS))
            true
        }
    }

    private fun openRecentAlerts(): Boolean {
        val uri = requireArguments().getSerializable(ARG_URI) as MlnJumpUri
        // The first subcategory of any category whose type matches the URI wins. When none
        // matches, false reports the tap as unhandled and nothing opens.
        val subcategory = MobileLocalNews.getContentRetriever().categories
                .flatMap { it.subcategories }
                .firstOrNull { it.subcategoryType == uri.type } ?: return false
        // The navigation URI pairs the subcategory's parent category id with its own id.
        startActivity(MlnUriIntents.forSubcategory(requireContext(), MlnNavUri(subcategory.parent.id, subcategory.id)))
        return true
    }

    companion object {
        private const val ARG_URI = "AlertIconOptionsFragment.URI"

        fun newInstance(uri: MlnJumpUri) = AlertIconOptionsFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_URI, uri) }
        }
    }
}
