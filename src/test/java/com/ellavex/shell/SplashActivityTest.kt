/*
 * Robolectric tests of the splash flow: the shipped two-image splash leading into MainActivity, a
 * broken config, page timing and the skip button, HTTP image loading, and taps. Time moves on the
 * main looper's clock through at, measured from the moment launch records in start. waitUntil
 * covers image loads that finish on IO threads. configured writes a config.json into testAssets
 * and starts ConfiguredSplash, which reads it.
 */
package com.ellavex.shell

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** When the splash was created: setup() itself lets the clock run on by a few frames. */
    private var start = 0L

    /** Runs the main looper up to [ms] after the splash was created. */
    private fun at(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()))

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView at child 0. The result is null when that
     * position has no laid-out view.
     */
    private fun page(splash: BaseSplashActivity, position: Int): ImageView? =
        (splash.pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView as ImageView?

    private fun <T : BaseSplashActivity> launch(activityClass: Class<T>): T {
        start = SystemClock.uptimeMillis()
        return Robolectric.buildActivity(activityClass).setup().get()
    }

    /**
     * Null while the page is still blank.
     */
    private fun bitmapWidth(view: ImageView?) = (view?.drawable as BitmapDrawable?)?.bitmap?.width

    /**
     * skippable_after_ms defaults to 5000 unless a test passes its own.
     */
    private fun configured(images: String, skippableAfterMs: Long = 5000): BaseSplashActivity {
        useConfig("""{"target_url":"https://ellavex.example/","splash":{"images":$images,"skippable_after_ms":$skippableAfterMs}}""")
        return launch(ConfiguredSplash::class.java)
    }

    @Test
    fun `launch shows a page per shipped image, then MainActivity loads the target URL`() {
        val splash = launch(SplashActivity::class.java)
        assertEquals(2, splash.pager.adapter!!.itemCount)
        // The image decodes on an IO thread, so the test polls instead of idling once.
        assertTrue(waitUntil { bitmapWidth(page(splash, 0)) == 90 })
        at(2500)
        assertTrue(waitUntil { bitmapWidth(page(splash, 1)) == 90 })
        // Nothing may be started while the pages are still running.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // The slide to a page lets Robolectric's clock run on by the animation's frames.
        at(6000)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The splash hands the config's target URL on as the extra.
        assertEquals("https://example.com", next.getStringExtra(ActivityExtras.TARGET_URL))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val web = main.findViewById<WebView>(R.id.web_view)
        assertEquals("https://example.com", shadowOf(web).lastLoadedUrl)
        // Only the ending is checked: the user agent has to end with the " EllavexShell/1.0"
        // suffix.
        assertTrue(web.settings.userAgentString.endsWith(" EllavexShell/1.0"))
    }

    @Test
    fun `a malformed config falls back to no images and about_blank, reached after 500 ms`() {
        // Truncated JSON. The expected result is the defaults: no images, about:blank, and
        // MainActivity started at exactly 500 ms and not at 499.
        useConfig("{\"splash\": [")
        val splash = launch(ConfiguredSplash::class.java)
        at(499)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        at(500)
        assertEquals("about:blank", shadowOf(splash).nextStartedActivity.getStringExtra(ActivityExtras.TARGET_URL))
    }

    @Test
    fun `each page stays at least 500 ms and the skip button shows after skippable_after_ms`() {
        // Page a asks for 200 ms but is held to the 500 ms minimum; b uses the default duration.
        val splash = configured("""[{"source":"a.png","duration_ms":200},"b.png"]""", 1000)
        at(499)
        assertEquals(0, splash.pager.currentItem)
        at(500)
        assertEquals(1, splash.pager.currentItem)
        // Skip stays GONE until 1000 ms, even though the page changes at 500.
        at(999)
        assertEquals(View.GONE, splash.skipBtn.visibility)
        at(1000)
        assertEquals(View.VISIBLE, splash.skipBtn.visibility)
    }

    @Test
    fun `an http page shows the downloaded image and one answered with 404 stays blank`() {
        val png = File("src/main/assets/splash_1.png").readBytes()
        // A local server on a free port serves ok.png from the shipped asset. Any other path gets
        // HttpServer's default 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ok.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val splash = configured("""[{"source":"$base/ok.png","duration_ms":1000},"$base/missing.png"]""")
            assertTrue(waitUntil { bitmapWidth(page(splash, 0)) == 90 })
            at(1000)
            // At 1000 ms the pager has moved to the second page, so its view exists.
            assertNotNull(page(splash, 1))
            // assertFalse means the 404 page has no drawable for the whole five-second wait.
            assertFalse(waitUntil { page(splash, 1)!!.drawable != null })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `taps open a page's click_url, not on a page without one, and skip goes to MainActivity once`() {
        // A skippable_after_ms of 0 shows the skip button at once.
        val splash = configured("""[{"source":"a.png","duration_ms":1000,"click_url":"https://ellavex.example/promo"},"b.png"]""", 0)
        page(splash, 0)!!.performClick()
        val opened = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://ellavex.example/promo"), opened.data)
        at(1000)
        page(splash, 1)!!.performClick()
        // b.png has no click_url, so tapping it starts nothing.
        assertNull(shadowOf(splash).nextStartedActivity)

        assertEquals(View.VISIBLE, splash.skipBtn.visibility)
        splash.skipBtn.performClick()
        // The second tap must not start MainActivity again, so only one start is queued.
        splash.skipBtn.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // After the skip, nothing else, such as a page timer, may start MainActivity later.
        at(5000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
