package com.obdaro.android.mln.ads.networks.vast

import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.LocationUtils
import com.obdaro.android.tools.data.NetworkUtils
import java.net.URLEncoder

/**
 * An Ad Tag URL for the VAST Ad Network. Performs replacement of targeting values at runtime.
 */
class AdTag(val baseUrl: String) {
    private val appName = "Morning Ledger".encode()
    private val packageId = "com.obdaro.android.mln.MLN_e42cae34b776c2473bd42a63f5852759".encode()
    /**
     * The IP address is read once, when the tag is built, so later network changes do not show up
     * in rendered URLs.
     */
    private val ipAddress = NetworkUtils.getIPAddress(true).encode()

    /**
     * Renders a URL based on the base AdTag URL, with parameters replaced according to the values
     * provided in `uuid` and `targeting`.
     */
    fun renderUrl(uuid: String, targeting: AdTargeting): String = baseUrl
            .replace(RE_APP_NAME, appName)
            .replace(RE_DEVICE_UA, USER_AGENT)
            .replace(RE_APP_BUNDLE, packageId)
            .replace(RE_IP_ADDR, ipAddress)
            .replace(RE_AD_IDFA, uuid.encode())
            .replace(RE_CATEGORY, AdTargeting.sanitize(targeting.categoryName).encode())
            .replace(RE_SUBCATEGORY, AdTargeting.sanitize(targeting.subcategoryName).encode())

            // Location is blurred down to a 2-digit accuracy
            .let { url ->
                targeting.location?.let { location ->
                    LocationUtils.fuzLocationToPrecision(location, 2).let { fuzzed ->
                        url.replace(RE_LATITUDE, fuzzed.latitude.toString().encode())
                                .replace(RE_LONGITUDE, fuzzed.longitude.toString().encode())

                    }
                } ?: url
            }

    /**
     * A placeholder missing from baseUrl leaves the URL unchanged. When targeting.location is
     * null, the [LATITUDE] and [LONGITUDE] tokens stay in the URL as literal text.
     */
    companion object {
        /**
         * URLEncoder form-encodes, so a space becomes '+' and '/' becomes %2F. It also escapes '$'
         * and '\', which Regex.replace would otherwise read as group references.
         */
        private fun String.encode() = URLEncoder.encode(this, "utf-8")

        private val USER_AGENT = "DoAppMLN/4".encode()
        private val RE_DEVICE_UA = "\\[DEVICE_UA\\]".toRegex()
        private val RE_APP_NAME = "\\[APP_NAME\\]".toRegex()
        private val RE_APP_BUNDLE = "\\[APP_BUNDLE\\]".toRegex()
        private val RE_IP_ADDR = "\\[IP_ADDR\\]".toRegex()
        private val RE_AD_IDFA = "\\[AD_IDFA\\]".toRegex()
        private val RE_CATEGORY = "\\[CATEGORY\\]".toRegex()
        private val RE_SUBCATEGORY = "\\[SUBCATEGORY\\]".toRegex()
        private val RE_LATITUDE = "\\[LATITUDE\\]".toRegex()
        private val RE_LONGITUDE = "\\[LONGITUDE\\]".toRegex()
    }
}
