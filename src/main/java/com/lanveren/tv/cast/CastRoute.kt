package com.lanveren.tv.cast

/** Одно найденное устройство для Cast (Chromecast/Google TV и т.п.). */
data class CastRoute(val id: String, val name: String, val description: String)
