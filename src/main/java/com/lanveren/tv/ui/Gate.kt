package com.lanveren.tv.ui

/** Porte d'entrée de l'app. */
enum class Gate {
  /** Reprise de session au lancement — rien n'est encore affiché. */
  LOADING,
  LOGIN,
  /**
   * Only state in which session events force a logout.
   */
  MAIN,
  /** Session revoked — must reconnect. */
  REVOKED,

  /** Access blocked. */
  BLOCKED,
}
