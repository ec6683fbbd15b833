/*
 * Thin wrappers over android.util.Log; tag returns the name unchanged.
 */
package com.ellavex.shell.log

import android.util.Log

/**
 * 壳子统一日志入口。
 */
object AppLog {
    /** The Android log tag for [name]. */
    fun tag(name: String): String = name

    /** Writes an info line to Android's log. */
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
