/*
 * Reports connectivity and device details to a web page by running JavaScript through evaluateJS.
 * checkNetworkStatus registers one network callback that tracks usable networks in a set and, a
 * second after each change, tells the page whether any remain. getDeviceInfo gathers profile data
 * into JSON and pushes it the same way. Each check unregisters the previous callback, and fragment
 * destruction unregisters it too. Every push is skipped when the fragment has no view, and
 * exceptions from evaluateJS are discarded.
 */
package com.pridalia.dps.mobile.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

import org.json.JSONObject

class DeviceInfoBridge(private val fragment: BridgeFragment?, private val evaluateJS:
    (String) -> Unit
) : NetworkStatusSource {

    val connectivityManager = fragment?.requireContext()?.getSystemService(ConnectivityManager::class.java) as ConnectivityManager

    // The page's one network callback: a new check replaces it, and it goes with the fragment.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        // Unregistering on ON_DESTROY stops the system from calling into a page that no longer
        // exists.
        fragment?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) releaseNetworkCallback()
        })
    }

    private fun releaseNetworkCallback() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // Clearing the field makes a second release a no-op, since unregistering a callback that
        // is not registered throws.
        networkCallback = null
    }

    override fun checkNetworkStatus() {
        // Matches networks with internet capability on Wi-Fi or cellular, where either transport
        // type qualifies.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Networks that are currently up and offer internet access
            private val networks = HashSet<Network>()
            override fun onAvailable(network: Network) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // A network is counted only when its current capabilities include internet, and
                // null capabilities count as none.
                val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                if (hasInternet) {
                    networks.add(network)
                    scheduleReport()
                }
            }
            override fun onLost(network: Network) {
                // Removing an untracked network changes nothing but still schedules a report. For
                // example, with Wi-Fi and cellular tracked, losing Wi-Fi leaves cellular, so the
                // page is told the network is available.
                networks.remove(network)
                scheduleReport()
            }
            // Tells the web side after a short delay whether any network is still available
            private fun scheduleReport(){
                // The choice is made now, not when the post runs, and earlier posts are not
                // cancelled, so each change yields its own report a second later.
                if (networks.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).postDelayed({ reportAvailable(this@DeviceInfoBridge) }, 1000)
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ reportLost(this@DeviceInfoBridge) }, 1000)
                }
            }
            private fun reportAvailable(bridge: DeviceInfoBridge){
                if (bridge.fragment?.view != null) {
                    try {
                        bridge.evaluateJS(StringResolver.resolve("", 68))
                    } catch (e: Exception) {
                    }
                }
            }
            private fun reportLost(bridge: DeviceInfoBridge) {
                if (bridge.fragment?.view != null) {
                    try {
                        bridge.evaluateJS(StringResolver.resolve("", 6))
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // Releasing before registering keeps a single live callback when the check is repeated.
        releaseNetworkCallback()
        connectivityManager.registerNetworkCallback(request, callback)
        networkCallback = callback
        val connected = IntentLauncher.isNetworkAvailable(fragment?.requireContext())
        // The callback only reports on changes, so an offline start is reported here after the
        // same one-second delay.
        if (!connected) Handler(Looper.getMainLooper()).postDelayed({ reportNoNetwork(this) }, 1000)
    }

    override fun getDeviceInfo() {
        val info = JSONObject()
        // A null profile makes put remove the key, so that entry is simply absent from the JSON.
        info.put(StringTable.decode(475, ""), DeviceProfileReader.primaryProfile(fragment?.requireContext())?.let { JsonMapper.toJson(it) })
        info.put(StringTable.decode(3009, ""), JsonMapper.toJson(DeviceProfileReader.platformDetails()))
        info.put(StringTable.decode(629, ""), DeviceProfileReader.secondaryProfile(fragment?.requireContext())?.let { JsonMapper.toJson(it) })
        info.put(StringTable.decode(5, ""),DeviceProfileReader.contextDetails(fragment?.requireContext()))

        Handler(Looper.getMainLooper()).postDelayed({ pushDeviceInfo(this,info) }, 1000)
    }

    companion object {
        private fun pushDeviceInfo(bridge: DeviceInfoBridge, info: JSONObject){
            if (bridge.fragment?.view != null) {
                try {
                    // The JSON text of info is placed between two table strings to form the
                    // script.
                    bridge.evaluateJS(StringBuilder().append(StringTable.decode(279, "")).append(info).append(StringTable.decode(-34, "")).toString())
                } catch (e: Exception) {
                }
            }
        }
        private fun reportNoNetwork(bridge: DeviceInfoBridge){
            if (bridge.fragment?.view != null) {
                try {
                    bridge.evaluateJS(StringTable.decode(841, ""))
                } catch (e: Exception) {
                }
            }
        }
    }
}
