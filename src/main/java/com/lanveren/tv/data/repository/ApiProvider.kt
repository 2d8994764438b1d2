package com.lanveren.tv.data.repository

import com.lanveren.tv.data.local.SessionStore
import com.lanveren.tv.data.remote.BunoApi

/** Selects the live or demo client per the store's demo-mode flag. */
class ApiProvider(
    private val real: BunoApi,
    private val demo: BunoApi,
    private val store: SessionStore,
) {
    /**
     * Custom getter re-reads the flag on every access; caching the result would miss demo toggles.
     */
    val api: BunoApi get() = if (store.demo) demo else real
}
