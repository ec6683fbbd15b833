/*
 * Concrete splash activity that uses BaseSplashActivity unchanged.
 */
package com.ellavex.shell

class SplashActivity : BaseSplashActivity()
