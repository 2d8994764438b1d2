package com.lanveren.tv.domain.model

/** A saved payment card. */
data class Card(val label: String, val exp: String, val autorenew: Boolean)
