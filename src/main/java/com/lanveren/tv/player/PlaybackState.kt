package com.lanveren.tv.player

/** Playback state consumed by the UI. */
data class PlaybackState(
  val preparing: Boolean = true,
  val playing: Boolean = false,
  val reconnecting: Boolean = false,
  val failed: Boolean = false,
  val usingFallback: Boolean = false,
  val qualities: List<Int> = emptyList(),
  val audioTracks: List<AudioTrack> = emptyList(),
)
