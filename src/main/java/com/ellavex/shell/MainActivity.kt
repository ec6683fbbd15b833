/*
 * Concrete WebView activity that uses BaseMainActivity unchanged.
 */
package com.ellavex.shell

class MainActivity : BaseMainActivity()
