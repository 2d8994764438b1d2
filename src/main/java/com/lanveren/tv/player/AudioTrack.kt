/*
 * One audio track: index, label, optional language, and whether it is selected.
 */
package com.lanveren.tv.player

data class AudioTrack(val index: Int, val label: String, val language: String?, val selected: Boolean)
