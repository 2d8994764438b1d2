package com.lanveren.tv.player

/** Posture lecture consommée par l'UI. */
data class PlaybackState(
  val preparing: Boolean = true,
  val playing: Boolean = false,
  val reconnecting: Boolean = false,
  val failed: Boolean = false,
  val usingFallback: Boolean = false,
  val qualities: List<Int> = emptyList(),
  val audioTracks: List<AudioTrack> = emptyList(),
)
