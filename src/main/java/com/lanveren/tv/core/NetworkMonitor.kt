/*
 * Tracks the device's network and publishes it as a StateFlow of NetState. The callback sends
 * every availability, loss and capability change to update(), which re-reads the transport through
 * current() and replaces the state only when online status or transport differs. prefetchAllowed()
 * combines that state with the platform's background-data and metering checks.
 */
package com.lanveren.tv.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/// Single source of truth for connectivity, exposed as a StateFlow of
/// [NetState]; the epoch counter signals that cached state may need
/// re-verifying.
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * cm is declared above this line, so current() can already use it here; swapping the two
     * declarations would make the initial snapshot read as offline.
     */
    private val _state = MutableStateFlow(NetState(online = current() != null, transport = current() ?: "unknown"))
    val state: StateFlow<NetState> = _state

    init {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update()
            override fun onLost(network: Network) = update()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update()
        }
        // If registration fails, the state stays at its initial snapshot.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cm?.registerDefaultNetworkCallback(cb)
            else cm?.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
        }
    }

    /**
     * A network without the INTERNET capability counts as offline; Wi-Fi is checked first, so a
     * network with both Wi-Fi and cellular reports "wifi".
     */
    private fun transportOf(c: NetworkCapabilities?): String? =
        if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) null
        else when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }

    private fun current(): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) transportOf(cm?.getNetworkCapabilities(cm.activeNetwork))
        else cm?.activeNetworkInfo?.takeIf { it.isConnected }?.let {
            when (it.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"; ConnectivityManager.TYPE_MOBILE -> "cellular"; ConnectivityManager.TYPE_ETHERNET -> "ethernet"; else -> "other"
            }
        }
    }.getOrNull()

    @Synchronized private fun update() {
        val t = current(); val s = _state.value
        // While offline, the last known transport is kept rather than reset.
        val online = t != null; val transport = t ?: s.transport
        if (online == s.online && transport == s.transport) return
        // Bump the epoch when coming back online, or when switching between
        // known transports while online.
        val realRecovery = online && !(s.online && (transport == s.transport || s.transport == "unknown"))
        _state.value = NetState(online, transport, if (realRecovery) s.epoch + 1 else s.epoch)
    }

    /// Prefetching is only allowed while online, with background data not
    /// restricted and on an unmetered connection.
    fun prefetchAllowed(): Boolean = runCatching {
        // The returns here leave prefetchAllowed() directly with false.
        val c = cm ?: return false
        if (!_state.value.online) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            c.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) return false
        !c.isActiveNetworkMetered
    }.getOrDefault(false)
}
