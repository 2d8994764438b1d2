package com.lanveren.tv.ui

/** The app's entry gate. */
enum class Gate {
  /** Session restore at launch — only a spinner is shown, no screen yet. */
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
