/*
 * Serializable record pairing an integer id with its ProgrammeDto entries; a missing items field
 * decodes as empty.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EpgDto(
  val id: Int,
  val items: List<ProgrammeDto> = emptyList(),
)
