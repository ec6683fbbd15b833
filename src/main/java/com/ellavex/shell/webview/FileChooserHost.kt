/*
 * Lets the chrome client pass a page's file request to the code that runs the picker.
 */
package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * 页面 `<input type="file">` 请求的接收方：负责打开选择器并把结果交回 [callback]。
 */
interface FileChooserHost {
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?)
}
