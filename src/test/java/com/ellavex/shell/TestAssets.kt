/*
 * Test helpers that give activities a chosen config.json. assetsOf packs files into a temporary
 * zip laid out like an APK and opens it with an AssetManager. useConfig stores that AssetManager
 * in the global testAssets, and ConfiguredSplash and ConfiguredMain return it from getAssets.
 * useConfig has to run before such an activity is built, and testAssets stays set until it is
 * replaced.
 */
package com.ellavex.shell

import android.content.res.AssetManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The assets that [ConfiguredSplash] and [ConfiguredMain] hand out in place of the shipped ones. */
var testAssets: AssetManager? = null

/** An AssetManager holding [files] under assets/, in a zip as an APK holds them. */
fun assetsOf(vararg files: Pair<String, String>): AssetManager {
    val zip = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
    ZipOutputStream(zip.outputStream()).use { out ->
        files.forEach { (name, text) ->
            out.putNextEntry(ZipEntry("assets/$name"))
            out.write(text.toByteArray())
        }
    }
    @Suppress("DEPRECATION")
    return AssetManager().apply { addAssetPath(zip.path) }
}

/** Sets [testAssets] to a config.json with [json]. */
fun useConfig(json: String) {
    testAssets = assetsOf("config.json" to json)
}

/** Runs the main looper's due tasks until [done] holds or five seconds pass; returns [done]. */
fun waitUntil(done: () -> Boolean): Boolean {
    // 250 rounds with a 20 ms sleep each give roughly five seconds.
    repeat(250) {
        ShadowLooper.idleMainLooper()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

class ConfiguredSplash : BaseSplashActivity() {
    /**
     * Throws if useConfig has not been called first.
     */
    override fun getAssets(): AssetManager = testAssets!!
}

class ConfiguredMain : BaseMainActivity() {
    override fun getAssets(): AssetManager = testAssets!!
}
