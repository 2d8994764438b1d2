package com.lanveren.tv.ui

/** Remembers that the splash screen was already shown this session. */
object SplashOnce {
  /**
   * It lives in an object, so it stays set until the process restarts.
   */
  var shown = false
}
