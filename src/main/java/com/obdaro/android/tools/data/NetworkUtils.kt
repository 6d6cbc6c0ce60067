package com.obdaro.android.tools.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object NetworkUtils {

        /**
         * Get IP address from first non-localhost interface
         * @param useIPv4   true=return ipv4, false=return ipv6
         * @return  address or empty string
         */
        @JvmStatic fun getIPAddress(useIPv4: Boolean): String {
            // Any exception during enumeration ends the search and yields an empty string.
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress
                            // IPv6 text forms always contain ':', IPv4 dotted forms never do.
                            val isIPv4 = sAddr.indexOf(':') < 0

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr
                            } else {
                                if (!isIPv4) {
                                    // For example "fe80::1%wlan0" becomes "FE80::1"; uppercase
                                    // keeps hex digits in one form.
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0) sAddr.toUpperCase(Locale.US) else sAddr.substring(0, delim).toUpperCase(Locale.US)
                                }
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {
            } // eat exceptions
            // Also reached when no non-loopback address of the requested family exists.
            return ""
        }

        /**
         * Are we on wifi?
         * @param context
         * @return true if we are on wifi
         */
        @JvmStatic fun onWifi(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Below API 23 the active network is checked through the older NetworkInfo type;
            // activeNetwork and getNetworkCapabilities need API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val ni = cm?.activeNetworkInfo
                return ni != null && ni.type == ConnectivityManager.TYPE_WIFI

            } else {
                return when (cm?.activeNetwork) {
                    null -> false
                    else -> {
                        // activeNetwork is read a second time, so the network can change between
                        // the null check and this call; then nc is null and this is not wifi.
                        val nc = cm.getNetworkCapabilities(cm.activeNetwork)
                        nc?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    }
                }
            }
        }

}
