package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.mlndata.content.uri.MlnUri

/** The pictures of the gallery the URI names. */
class GalleryActivity : MLNBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore the fragment manager has already brought the fragment back, and adding
        // it again would stack a second copy.
        if (isExpiring || savedInstanceState != null) return
        // The URI extra must be present, as newIntent always puts it, or the cast throws. Headers
        // are off because this screen shows a single gallery.
        supportFragmentManager.beginTransaction().add(android.R.id.content,
                GalleryStreamFragment.newInstance(intent.getSerializableExtra(EXTRA_URI) as MlnUri, false)).commit()
    }

    companion object {
        private const val EXTRA_URI = "GalleryActivity.EXTRA_URI"

        /**
         * The only supported way to build this activity's intent.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent = Intent(context, GalleryActivity::class.java).putExtra(EXTRA_URI, uri)
    }
}
