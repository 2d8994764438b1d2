package com.lanveren.tv.player

/** Posture lecture consommée par l'UI. */
data class PlaybackState(
  val buffering: Boolean = true,
  val playing: Boolean = false,
  val reconnecting: Boolean = false,
  val failed: Boolean = false,
  val onFallback: Boolean = false,
  val heights: List<Int> = emptyList(),
  val audio: List<AudioTrack> = emptyList(),
)
