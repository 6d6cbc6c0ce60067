package com.obdaro.android.mln.categoryviewer

import androidx.fragment.app.Fragment
import com.obdaro.android.mln.video.FullscreeningFragment

/** What the category viewer tells its pages about playing video; get it with getSystemService(Util.SERVICE_NAME). */
interface FullscreenManagerService {
    /** Whether a video of the subcategory may start by itself. */
    fun canAutoPlay(subcategoryId: String): Boolean

    object Util {
        /**
         * Whatever answers getSystemService for this service must use this same name, or callers
         * find no service.
         */
        const val SERVICE_NAME = "FullscreenManagerService"

        /** Only a page that can take its video full screen lets the screen rotate. */
        @JvmStatic
        fun allowsRotation(fragment: Fragment?): Boolean = fragment is FullscreeningFragment
    }
}
