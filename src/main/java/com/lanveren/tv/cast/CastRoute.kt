package com.lanveren.tv.cast

/** One discovered Cast device (Chromecast, Google TV, etc.). */
data class CastRoute(val id: String, val name: String, val description: String)
