/*
 * Decides, for each navigation, whether the WebView loads a link itself or hands it to another app
 * as an ACTION_VIEW intent.
 */
package com.ellavex.shell.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * http/https 链接留在 WebView 内；其他 scheme（tel:、mailto:、应用自定义 scheme）交给系统处理。
 */
class ShellWebViewClient(private val activity: Activity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // The scheme is lowercased first, so HTTPS links also stay, and false lets the WebView
        // load them. Every other scheme returns true below, which cancels the WebView load whether
        // or not an app opened the link.
        if (uri.scheme?.lowercase() in setOf("http", "https")) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // No app handles this scheme: the page stays as it is.
        }
        return true
    }
}
