/*
 * Holds one compile-time Boolean flag, set to false here.
 */
package com.ellavex.shell.config

/** flavor 专属常量 */
object FlavorRuntime {
    const val useRuntimeCache: Boolean = false
}
