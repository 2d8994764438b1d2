package com.lanveren.tv.ui.home

/**
 * Prefetched streams older than 25 seconds are fetched again.
 */
internal const val PREFETCH_TTL_MS = 25_000L

// Jendela timeshift (detik): 4 jam.
internal const val TIMESHIFT_SEC = 4L * 60 * 60
