package com.ellavex.shell.config

data class SplashImage(
    /** https:// 远程图片; assets://xxx.jpg 内置资源 */
    val source: String,
    /** 停留毫秒 */
    val durationMs: Long,
    /** 可选点击跳转 URL */
    val clickUrl: String?,
)
