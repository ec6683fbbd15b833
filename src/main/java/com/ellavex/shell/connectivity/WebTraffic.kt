/*
 * Loads the page into a WebView and keeps one default-network callback registered, so the page
 * reloads after the network drops and comes back. The callback and its ConnectivityManager live in
 * two shared fields: prepareAndLoad fills them and stop clears them. prepareAndLoad calls stop
 * first, so at most one callback is registered at a time.
 */
package com.ellavex.shell.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.ellavex.shell.config.AppConfig

/**
 * 加载目标页面，并在网络恢复后重新加载。
 */
object WebTraffic {

    private var connectivity: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Loads [url] into [webView] and watches the default network while the page is shown: when it
     * comes back after it was lost, the WebView reloads on the main thread. Replaces any earlier
     * watch.
     */
    fun prepareAndLoad(context: Context, webView: WebView, config: AppConfig, url: String) {
        stop()
        webView.loadUrl(url)
        // Without a ConnectivityManager the page still loads, but nothing watches the network.
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        val mainHandler = Handler(Looper.getMainLooper())
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Starts false, so the onAvailable that arrives right after registration, while a
            // network already exists, does not reload. Only an onLost followed by an onAvailable
            // reloads.
            private var lost = false

            override fun onLost(network: Network) {
                lost = true
            }

            override fun onAvailable(network: Network) {
                if (!lost) return
                lost = false
                // Network callbacks arrive off the main thread, and a WebView may only be used on
                // its own thread, so the reload is posted.
                mainHandler.post { webView.reload() }
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        connectivity = cm
        callback = cb
    }

    /** Unregisters the watch that [prepareAndLoad] set up, if any. */
    fun stop() {
        val cb = callback ?: return
        connectivity?.unregisterNetworkCallback(cb)
        callback = null
        connectivity = null
    }
}
