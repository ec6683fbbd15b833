package com.ellavex.shell

/**
 * 壳子内部 Intent 常量：Splash/Main 之间传递目标地址。
 */
object ActivityExtras {
    /**
     * Intent extra key; when present, BaseMainActivity uses it instead of the configured target
     * URL.
     */
    const val TARGET_URL = "extra_target_url"
}
