package com.lanveren.tv.ui.profile

/** A message for the host to show: resource [res] with an optional [arg];
 *  [id] keeps two otherwise equal notes distinct. */
data class Note(
    val res: Int,
    val arg: String? = null,
    val id: Long = System.nanoTime(),
)
