/*
 * Checks how AppConfig parses config.json and how it saves the resolved config. parse hands
 * AppConfig a ContextWrapper whose assets hold only that config.json.
 */
package com.ellavex.shell.config

import android.content.Context
import android.content.ContextWrapper
import com.ellavex.shell.assetsOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private fun parse(json: String) = AppConfig.loadFromAssets(object : ContextWrapper(app) {
        override fun getAssets() = assetsOf("config.json" to json)
    })

    @Test
    fun `image entries, and target_url when missing or empty`() {
        val config = parse(
            """{"splash":{"default_duration_ms":900,"images":["a.png",
              {"source":"b.png","url":"https://ellavex.example/u.png","duration_ms":300,"click_url":"https://ellavex.example/c"},
              {"url":"https://ellavex.example/u.png"},{"source":" "},null,7]}}""",
        )
        val expected = listOf(
            SplashImage("assets://a.png", 900, null),
            SplashImage("assets://b.png", 300, "https://ellavex.example/c"),
            SplashImage("https://ellavex.example/u.png", 900, null),
        )
        assertEquals(expected, config.splashImages)
        assertEquals("https://example.com", config.targetUrl)
        // An empty target_url stays empty and does not fall back to the default.
        assertEquals("", parse("""{"target_url":""}""").targetUrl)
    }

    @Test
    fun `save writes the flat keys under last_resolved in the runtime prefs`() {
        val images = listOf(SplashImage("assets://a.png", 700, "https://ellavex.example/c"), SplashImage("b.png", 900, null))
        // By the values, the arguments map to version, target_url, splash_images,
        // default_splash_duration_ms and skippable_after_ms.
        AppConfig.save(app, AppConfig(2, "https://ellavex.example/", images, 1200, 400))
        val expected = JSONObject(
            """{"version":2,"target_url":"https://ellavex.example/","default_splash_duration_ms":1200,"skippable_after_ms":400,
              "splash_images":[{"source":"assets://a.png","duration_ms":700,"click_url":"https://ellavex.example/c"},
              {"source":"b.png","duration_ms":900}]}""",
        )
        val saved = app.getSharedPreferences("ellavex_runtime", Context.MODE_PRIVATE).getString("last_resolved", null)
        // The expected value is also built with JSONObject, and the two are compared as strings.
        assertEquals(expected.toString(), saved)
    }
}
