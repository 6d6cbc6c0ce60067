package com.obdaro.android.mln.ads.mediation

import android.location.Location
import com.obdaro.mlndata.content.Subcategory
import java.util.Locale

/** Where an ad is asked for: the device's location and the section's names; none for a section with ads off. */
class AdTargeting(
        val location: Location?,
        val categoryName: String?,
        val subcategoryName: String?,
        val adsEnabled: Boolean = true
) {
    /**
     * sanitize("Sports & Rec.") gives "sports_rec": " & " and "." each become one '_', and the
     * trailing '_' is trimmed.
     */
    companion object {
        @JvmStatic
        fun frontpage(location: Location?) = AdTargeting(location, null, null)

        /**
         * A section without a parent leaves the category name null; the section's own ad flag
         * decides adsEnabled.
         */
        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?) =
                AdTargeting(location, subcategory.parent?.name, subcategory.name, subcategory.isAdEnabled)

        /** A name as a targeting value: lower case, each run of other than letters and digits one '_'; null is "". */
        @JvmStatic
        fun sanitize(name: String?): String =
                name.orEmpty().lowercase(Locale.US).replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_')
    }
}
