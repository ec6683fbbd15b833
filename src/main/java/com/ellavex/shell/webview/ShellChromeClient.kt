/*
 * Forwards WebView file-chooser requests to a FileChooserHost.
 */
package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands the page's file requests to [host].
 */
class ShellChromeClient(private val host: FileChooserHost) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // With no callback there is nothing to answer, so false declines the request. true tells
        // WebView that host now owns answering it.
        host.onShowFileChooser(filePathCallback ?: return false, fileChooserParams)
        return true
    }
}
