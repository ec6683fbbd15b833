/*
 * Hosts a WebView that shows one target address and serves the page's file uploads and downloads.
 * onCreate inflates the layout, configures the WebView and its clients, and resolves the address
 * from the launch intent or AppConfig. It then hands loading to WebTraffic and calls the
 * afterInitialLoad hook. Uploads run through onShowFileChooser, which stores the page's callback
 * and an optional camera output URI. The registered launcher answers that callback once the
 * chooser returns, then clears both fields.
 */
package com.ellavex.shell

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.connectivity.WebTraffic
import com.ellavex.shell.log.AppLog
import com.ellavex.shell.webview.FileChooserHost
import com.ellavex.shell.webview.ShellChromeClient
import com.ellavex.shell.webview.ShellWebViewClient
import java.io.File

/**
 * WebView 宿主：加载目标地址，并处理文件选择与下载。
 */
open class BaseMainActivity : AppCompatActivity(), FileChooserHost {

    companion object {
        private val TAG = AppLog.tag("EllavexMain")
    }

    /**
     * Assigned in onCreate before setupWebView runs; reading it earlier throws because it is
     * lateinit.
     */
    protected lateinit var webView: WebView

    /**
     * Resolved address for this activity; it stays "about:blank" when neither the intent nor the
     * config supplies a usable one.
     */
    protected var currentTargetUrl: String = "about:blank"

    /**
     * Pending upload callback from the page; it is non-null only between onShowFileChooser and the
     * launcher's result, and it is answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Destination URI handed to the camera app. It is used as the result only when the picker
     * returns OK with neither a single URI nor clip data.
     */
    private var cameraImageUri: Uri? = null

    /**
     * Registered at construction, because the Activity Result API requires registration before the
     * activity is started.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileCallback ?: return@registerForActivityResult
            val data = result.data
            val resultUris =
                when {
                    // A cancel or any other non-OK code yields null, which becomes an empty array
                    // below, telling the page nothing was chosen.
                    result.resultCode != Activity.RESULT_OK -> null
                    data?.data != null -> arrayOf(data.data!!)
                    // Multi-select returns clip data; for example, three picked files give a
                    // three-element array of their URIs.
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    }
                    cameraImageUri != null -> arrayOf(cameraImageUri!!)
                    else -> null
                }
            cb.onReceiveValue(resultUris ?: emptyArray())
            // Both fields are cleared so that a later chooser starts fresh and the callback is not
            // answered twice.
            fileCallback = null
            cameraImageUri = null
        }

    private fun createCameraIntent(): Intent? {
        return try {
            // Photos go into an upload folder under the external cache, or under the internal
            // cache when there is no external one; the file name uses the current time in
            // milliseconds.
            val photoDir = File(externalCacheDir ?: cacheDir, "upload")
            if (!photoDir.exists()) photoDir.mkdirs()
            val photoFile = File(photoDir, "img_${System.currentTimeMillis()}.jpg")
            // The authority is the package name plus ".fileprovider", so it must match the
            // provider declared for this app. A mismatch throws, and the catch returns null,
            // leaving only the file picker.
            cameraImageUri = FileProvider.getUriForFile(
                this, "${packageName}.fileprovider", photoFile
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                // Write permission lets the camera app store the photo at that URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Requests from this shell carry the EllavexShell/1.0 marker after the stock user
            // agent.
            userAgentString = "$userAgentString EllavexShell/1.0"
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.webViewClient = ShellWebViewClient(this)
        webView.webChromeClient = ShellChromeClient(this)
        // Each download is handed to the system DownloadManager and saved in the public Downloads
        // folder. Its name is guessed from the URL, Content-Disposition and MIME type; failures
        // are only logged, so the page gets no error.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength ->
            try {
                val req = DownloadManager.Request(Uri.parse(downloadUrl))
                req.setMimeType(mimeType)
                val filename = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                req.allowScanningByMediaScanner()
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(req)
            } catch (e: Exception) {
                AppLog.i(TAG, "download failed: $downloadUrl: $e")
            }
        }
    }

    /**
     * 首次加载发起后调用的钩子，供子类扩展。
     */
    protected open fun afterInitialLoad(baseConfig: AppConfig) {
        // 由子类决定
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        setupWebView()
        val baseConfig = AppConfig.load(this)
        // The launch extra wins when present, even if blank. Otherwise the config address is used
        // unless it is blank or "about:blank". For example, no extra and a targetUrl of "" give
        // "about:blank".
        currentTargetUrl =
            intent.getStringExtra(ActivityExtras.TARGET_URL) ?: baseConfig.targetUrl.ifBlank { null }
                ?.takeIf { it != "about:blank" }
                ?: "about:blank"
        AppLog.i(TAG, "load webview")
        // The hook runs after loading has been handed to WebTraffic, so subclasses see the
        // resolved currentTargetUrl.
        WebTraffic.prepareAndLoad(this, webView, baseConfig, currentTargetUrl)
        afterInitialLoad(baseConfig)
    }

    override fun onDestroy() {
        // Each teardown step is wrapped so that a failure in one does not stop the next or skip
        // super.onDestroy.
        try {
            webView.apply {
                stopLoading()
                removeAllViews()
                destroy()
            }
        } catch (_: Exception) {
        }
        try {
            WebTraffic.stop()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the WebView history first; only when there is no history does the key fall to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?) {
        // Any earlier unanswered request gets an empty result before it is replaced, so that page
        // is not left waiting.
        fileCallback?.onReceiveValue(emptyArray())
        fileCallback = callback

        // Only the first accept type is used; a blank or missing one opens all types.
        val mime = params?.acceptTypes?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "*/*"
        val isMulti = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = mime
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMulti)
        }
        val cameraIntent = createCameraIntent()

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intent)
            putExtra(Intent.EXTRA_TITLE, "选择文件")
            // The camera option is offered beside the picker only when creating its intent
            // succeeded.
            cameraIntent?.let { putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
        }

        try {
            filePickerLauncher.launch(chooser)
        } catch (_: Exception) {
            fileCallback?.onReceiveValue(emptyArray())
            fileCallback = null
        }
    }
}
