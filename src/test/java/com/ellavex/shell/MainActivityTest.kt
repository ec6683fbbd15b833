/*
 * Robolectric tests of MainActivity, checked through its WebView's shadow: which URL loads,
 * back-key handling, the reload when the network returns, callback cleanup on destroy, the file
 * chooser's intents and answers, link routing by scheme, and download enqueueing. launch passes
 * the target URL as an intent extra. chooseFile and request stand in for the page by calling the
 * installed chrome client and view client directly, with no web content running.
 */
package com.ellavex.shell

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(url: String? = "https://ellavex.example/"): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(ActivityExtras.TARGET_URL, url)).setup()

    private fun webView(main: Activity): WebView = main.findViewById(R.id.web_view)

    /** Makes the page's file request; returns what reaches its callback and the chooser intent. */
    private fun chooseFile(main: Activity, params: FileChooserParams?): Pair<MutableList<List<Uri>>, Intent> {
        val received = mutableListOf<List<Uri>>()
        val web = webView(main)
        // The lambda serves as the ValueCallback, and each answer is stored as a list so tests can
        // compare answers. The assert requires the client to accept the request. The chooser must
        // already have been started for a result by the time this returns.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { received += it.toList() }, params))
        return received to shadowOf(main).nextStartedActivityForResult.intent
    }

    /**
     * A minimal main-frame GET with a user gesture; the client under test reads only getUrl.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun `the intent extra wins over the config URL and a blank or about_blank config URL gives about_blank`() {
        assertEquals("https://ellavex.example/a", shadowOf(webView(launch("https://ellavex.example/a").get())).lastLoadedUrl)
        assertEquals("https://example.com", shadowOf(webView(launch(null).get())).lastLoadedUrl)
        for (configUrl in listOf("", "about:blank")) {
            // An empty target_url and about:blank both have to end at about:blank. ConfiguredMain
            // reads this config.json instead of the shipped one.
            useConfig("""{"target_url":"$configUrl"}""")
            val main = Robolectric.buildActivity(ConfiguredMain::class.java).setup().get()
            assertEquals("about:blank", shadowOf(webView(main)).lastLoadedUrl)
        }
    }

    @Test
    fun `back goes back in the WebView history while there is one, and only then to the activity`() {
        val main = launch().get()
        val web = shadowOf(webView(main))
        // With history, KEYCODE_BACK is consumed: goBack runs once and the activity stays open.
        web.setCanGoBack(true)
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
        web.setCanGoBack(false)
        // Without history, a full down/up pair goes through dispatchKeyEvent, so the default back
        // handling runs and finishes the activity, and goBack is not called a second time.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)
        assertTrue(main.isFinishing)
    }

    @Test
    fun `the page reloads when the network comes back, and no watch stays after destroy`() {
        val controller = launch()
        val web = shadowOf(webView(controller.get()))
        val connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager::class.java))
        // single() also proves that launch registered exactly one callback.
        val callback = connectivity.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        // An onAvailable with no onLost before it, as delivered at registration, must not reload.
        callback.onAvailable(network)
        // The reload is posted to the main looper, so the looper has to run before the count is
        // checked.
        shadowOf(getMainLooper()).idle()
        assertEquals(0, web.reloadInvocations)
        callback.onLost(network)
        callback.onAvailable(network)
        shadowOf(getMainLooper()).idle()
        assertEquals(1, web.reloadInvocations)
        // Destroying the activity has to unregister the callback, leaving the list empty.
        controller.destroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun `upload opens the chooser with the type, multiple mode and a camera entry, and a camera shot reaches the page`() {
        // FileProvider keeps the roots it read first in a static cache, but each test has its own
        // files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val main = launch().get()
        val (received, chooser) = chooseFile(main, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        })
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The camera entry is the chooser's only initial intent. Its EXTRA_OUTPUT URI is under the
        // app's FileProvider authority, so the shot is written there.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.ellavex.shell.fileprovider", photo.authority)
        // RESULT_OK with no data intent is read as a camera shot, so the page receives the photo
        // URI alone.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), received)
    }

    @Test
    fun `a pending request, a picked file, several picked files and a cancel each get their answer`() {
        val main = launch().get()
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // Left unanswered here. The next request must answer it with an empty list before opening
        // its own chooser, as the pending assert below checks.
        val (pending, _) = chooseFile(main, null)
        // A single data URI, a ClipData with two items, and a cancel; they are expected to answer
        // [one], [one, two] and [].
        val picks = listOf(
            Activity.RESULT_OK to Intent().setData(one),
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } },
            Activity.RESULT_CANCELED to null,
        )
        val received = picks.map { (code, data) ->
            val (got, chooser) = chooseFile(main, null)
            assertEquals("*/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
            shadowOf(main).receiveResult(chooser, code, data)
            // single() checks that each callback is answered exactly once.
            got.single()
        }
        assertEquals(listOf(emptyList<Uri>()), pending)
        assertEquals(listOf(listOf(one), listOf(one, two), emptyList()), received)
    }

    @Test
    fun `https links stay in the WebView and others go to the app that handles them`() {
        val main = launch().get()
        val web = webView(main)
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ellavex.example/next")))
        // true means the WebView stops, and tel: goes out as ACTION_VIEW with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:10086")))
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals(Uri.parse("tel:10086"), dial.data)
        // From here Robolectric throws ActivityNotFoundException for intents no activity resolves.
        // The unknown scheme therefore hits the catch: the result is still true, and nothing is
        // started.
        shadowOf(main.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("ellavex-unknown://open")))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun `a download is enqueued into Downloads under the name from the URL and headers`() {
        val main = launch().get()
        val url = "https://ellavex.example/files/get?id=7"
        // The arguments are URL, user agent, Content-Disposition, MIME type and length. The URL
        // path ends in get, so the file name has to come from Content-Disposition.
        shadowOf(webView(main)).downloadListener
            .onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 1024)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The destination is matched by its ending: the Download folder plus the name from the
        // header.
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
    }
}
