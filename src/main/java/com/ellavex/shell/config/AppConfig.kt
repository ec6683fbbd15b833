/*
 * Builds the shell's runtime configuration from the bundled assets JSON and can also serialize it
 * to a cache in private shared preferences. load goes through loadFromAssets, which reads the
 * asset text and maps its nested "splash" layout with parseAssetsJson, or returns
 * hardcodedFallback if anything throws. toJson and save write a flat layout instead, with
 * top-level target_url and splash_images keys. fromCachedJson reads that flat layout back, taking
 * the URL and images from a supplied fallback when they are missing.
 */
package com.ellavex.shell.config

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class AppConfig(
    val version: Int,
    val targetUrl: String,
    val splashImages: List<SplashImage>,
    val defaultSplashDurationMs: Long,
    val skippableAfterMs: Long,
) {
    /**
     * Keys differ from the assets layout, so this output can only be read back by fromCachedJson,
     * not parseAssetsJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("target_url", targetUrl)
        put("default_splash_duration_ms", defaultSplashDurationMs)
        put("skippable_after_ms", skippableAfterMs)
        put("splash_images", JSONArray().apply {
            splashImages.forEach { s ->
                put(JSONObject().apply {
                    put("source", s.source)
                    put("duration_ms", s.durationMs)
                    // A null clickUrl is left out, and fromCachedJson turns the missing key back
                    // into null.
                    if (s.clickUrl != null) put("click_url", s.clickUrl)
                })
            }
        })
    }

    companion object {
        const val PREFS_NAME = "ellavex_runtime"
        const val KEY_LAST_RESOLVED = "last_resolved"
        const val ASSETS_CONFIG_PATH = "config.json"

        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun load(ctx: Context): AppConfig = loadFromAssets(ctx)

        /**
         * Any failure (a missing asset, an I/O error, or a JSONException on malformed text) gives
         * hardcodedFallback; bad single fields do not throw, because the opt* getters return
         * defaults.
         */
        fun loadFromAssets(ctx: Context): AppConfig = try {
            val raw = ctx.assets.open(ASSETS_CONFIG_PATH)
                .bufferedReader()
                .use { it.readText() }
            parseAssetsJson(JSONObject(raw))
        } catch (e: Exception) {
            hardcodedFallback()
        }

        fun save(ctx: Context, config: AppConfig) {
            // apply() queues an asynchronous write, and each save replaces the single
            // KEY_LAST_RESOLVED entry.
            prefs(ctx).edit().putString(KEY_LAST_RESOLVED, config.toJson().toString()).apply()
        }

        private fun fromCachedJson(o: JSONObject, assetsFallback: () -> AppConfig): AppConfig {
            // Lazy, so assetsFallback runs only if a field needs it, and at most once even when
            // both URL and images do.
            val fallback = lazy { assetsFallback() }
            val images = mutableListOf<SplashImage>()
            val arr = o.optJSONArray("splash_images") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val source = obj.optString("source")
                // optString returns an empty string for a missing key, so entries with no source
                // are dropped.
                if (source.isBlank()) continue
                images.add(
                    SplashImage(
                        source = source,
                        durationMs = obj.optLong("duration_ms", 2500L),
                        clickUrl = obj.optString("click_url").takeIf { it.isNotBlank() },
                    ),
                )
            }
            return AppConfig(
                version = o.optInt("version", 1),
                targetUrl = o.optString("target_url").takeIf { it.isNotBlank() } ?: fallback.value.targetUrl,
                splashImages = images.ifEmpty { fallback.value.splashImages },
                defaultSplashDurationMs = o.optLong("default_splash_duration_ms", 2500L),
                skippableAfterMs = o.optLong("skippable_after_ms", 1000L),
            )
        }

        /** 解析 assets/config.json */
        private fun parseAssetsJson(o: JSONObject): AppConfig {
            val splash = o.optJSONObject("splash") ?: JSONObject()
            val imagesArr = splash.optJSONArray("images") ?: JSONArray()
            val defaultDuration = splash.optLong("default_duration_ms", 2500L)
            val skippable = splash.optLong("skippable_after_ms", 1000L)

            val images = mutableListOf<SplashImage>()
            for (i in 0 until imagesArr.length()) {
                // Items that are neither String nor JSONObject, such as numbers, match no branch
                // and are ignored.
                val item = imagesArr.opt(i) ?: continue
                when (item) {
                    is String -> {
                        images.add(
                            SplashImage(
                                source = "assets://$item",
                                durationMs = defaultDuration,
                                clickUrl = null,
                            ),
                        )
                    }
                    is JSONObject -> {
                        // "source" is preferred, and "url" is read only when source is blank.
                        var source = item.optString("source", "").ifBlank { item.optString("url", "") }
                        if (source.isBlank()) continue
                        if (!source.startsWith("http") && !source.startsWith("assets://")) {
                            source = "assets://$source"
                        }
                        images.add(
                            SplashImage(
                                source = source,
                                durationMs = item.optLong("duration_ms", defaultDuration),
                                clickUrl = item.optString("click_url").takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                }
            }

            return AppConfig(
                version = o.optInt("version", 1),
                targetUrl = o.optString("target_url", "https://example.com"),
                splashImages = images,
                defaultSplashDurationMs = defaultDuration,
                skippableAfterMs = skippable,
            )
        }

        /**
         * Opens a blank page with no splash images and no skip delay.
         */
        private fun hardcodedFallback() = AppConfig(
            version = 0,
            targetUrl = "about:blank",
            splashImages = emptyList(),
            defaultSplashDurationMs = 1500L,
            skippableAfterMs = 0L,
        )
    }
}
