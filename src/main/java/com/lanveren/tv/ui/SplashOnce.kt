package com.lanveren.tv.ui

/** Mémorise qu'on a déjà montré l'écran d'accueil cette session. */
object SplashOnce {
  /**
   * It lives in an object, so it stays set until the process restarts.
   */
  var shown = false
}
