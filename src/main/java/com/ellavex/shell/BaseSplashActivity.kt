/*
 * Shows a timed, non-swipeable image carousel from AppConfig, then opens MainActivity with the
 * configured target address. onCreate loads the config, starts the carousel and then calls the
 * afterBaseConfigLoaded hook. The carousel's end, the skip button and the empty-image delay all
 * lead into gotoMain. The jumped flag lets gotoMain act only once.
 */
package com.ellavex.shell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.ellavex.shell.config.AppConfig
import com.ellavex.shell.splash.SplashAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用级轮播启动页。展示完成后跳转到 [MainActivity]（WebView），目标地址取自 [AppConfig.targetUrl]。
 */
open class BaseSplashActivity : AppCompatActivity() {

    private var carouselJob: Job? = null
    private var jumped = false

    internal lateinit var pager: ViewPager2
    internal lateinit var skipBtn: Button

    @Volatile
    protected var currentTargetUrl: String = "about:blank"

    internal fun gotoMain() {
        if (jumped) return
        jumped = true
        carouselJob?.cancel()
        val intent = Intent(this, MainActivity::class.java).apply {
            // The address is read at jump time, so a subclass may change currentTargetUrl in
            // afterBaseConfigLoaded before this runs.
            putExtra(ActivityExtras.TARGET_URL, currentTargetUrl)
            // Clear-top removes any activities above an existing MainActivity in the task.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        // 淡入淡出切换
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun renderCarousel(config: AppConfig) {
        val images = config.splashImages
        // With no images, the splash still waits 500 ms before leaving.
        if (images.isEmpty()) {
            lifecycleScope.launch {
                delay(500)
                gotoMain()
            }
            return
        }
        pager.adapter = SplashAdapter(this, images)
        pager.isUserInputEnabled = false

        // A zero or negative delay shows the skip button at once.
        if (config.skippableAfterMs > 0L) {
            lifecycleScope.launch {
                delay(config.skippableAfterMs)
                skipBtn.visibility = View.VISIBLE
            }
        } else {
            skipBtn.visibility = View.VISIBLE
        }
        skipBtn.setOnClickListener { gotoMain() }

        carouselJob = lifecycleScope.launch {
            for (i in images.indices) {
                // The first page is set without animation; later ones scroll smoothly.
                pager.setCurrentItem(i, i != 0)
                // Each image stays at least 500 ms. For example, durations of 200 and 3000 give
                // 500 + 3000 = 3500 ms before gotoMain.
                delay(images[i].durationMs.coerceAtLeast(500L))
            }
            gotoMain()
        }
    }

    /**
     * 配置加载并开始轮播后调用的钩子，供子类扩展。
     */
    protected open fun afterBaseConfigLoaded(baseConfig: AppConfig) {
        // 由子类决定
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全屏
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        pager = findViewById(R.id.splash_pager)
        skipBtn = findViewById(R.id.splash_skip)
        skipBtn.visibility = View.GONE

        val baseConfig = AppConfig.load(this)
        currentTargetUrl = baseConfig.targetUrl

        renderCarousel(baseConfig)
        afterBaseConfigLoaded(baseConfig)
    }

    override fun onDestroy() {
        carouselJob?.cancel()
        super.onDestroy()
    }
}
