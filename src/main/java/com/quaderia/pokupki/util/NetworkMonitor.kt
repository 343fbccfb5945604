/*
 * Turns default-network callbacks into a "connection restored" signal. startMonitoring registers a
 * single callback that keeps an offline flag. onLost sets the flag. onAvailable launches
 * onNetworkRestored on the given scope only when the flag was set, and then clears it.
 */
package com.quaderia.pokupki.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Watches the default network and runs onNetworkRestored on scope each time a connection comes
 * back after the device was offline; the connection found at start is no restore.
 */
class NetworkMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onNetworkRestored: () -> Unit,
) {
    fun startMonitoring() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // The flag starts from the current active network, so if a network is up at
            // registration, the first onAvailable is not treated as a restore.
            private var offline = connectivity.activeNetwork == null

            override fun onAvailable(network: Network) {
                if (offline) scope.launch { onNetworkRestored() }
                offline = false
            }

            override fun onLost(network: Network) {
                offline = true
            }
        })
    }
}
