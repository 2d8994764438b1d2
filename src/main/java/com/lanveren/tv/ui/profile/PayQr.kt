package com.lanveren.tv.ui.profile

/** A payment QR for the host to show: the [url] to encode, and whether it is a [card] payment. */
data class PayQr(val url: String, val card: Boolean)
