/*
 * Reads network facts from two sources. A NetworkInterface walk finds a usable IPv4 address, and
 * ConnectivityManager says whether the active network counts as usable. A default-network callback
 * also runs a caller's refresh hook whenever that network changes. Exceptions from the address
 * walk become null, and a failed callback registration becomes a logged warning.
 */
package com.teldevia.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /** 本机在局域网中的 IPv4 地址（排除回环）；没有时返回 null。 */
    fun getLanIpAddress(context: Context): String? = runCatching {
        // Takes the first IPv4 address, in enumeration order, on any interface that is up and not
        // loopback, skipping loopback and link-local addresses. Any exception during enumeration
        // gives null.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
    }.getOrNull()

    fun isNetworkAvailable(context: Context): Boolean {
        // A missing ConnectivityManager or missing capabilities for the active network both report
        // false.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Wi-Fi or Ethernet transport counts even without the INTERNET capability. Any other
        // transport counts only if it declares INTERNET.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** 网络可用、断开或属性变化时回调 [onChange]。 */
    fun registerNetworkCallback(context: Context, onChange: () -> Unit) {
        // onChange takes no arguments, so the caller has to query the state again itself. It runs
        // on the ConnectivityManager callback thread, not necessarily the main thread.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // An exception from registration is logged and otherwise dropped, so the caller gets no
        // sign that changes will not arrive.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChange()
                override fun onLost(network: Network) = onChange()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onChange()
            })
        }.onFailure { AppLog.w("NetworkUtils", "注册网络回调失败: ${it.message}") }
    }
}
