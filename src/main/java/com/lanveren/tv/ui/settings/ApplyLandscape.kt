/*
 * Forwards the landscape choice to the session store, suspending until it returns.
 */
package com.lanveren.tv.ui.settings

import com.lanveren.tv.data.local.SessionStore

/** Persists the landscape setting. */
suspend fun applyLandscape(store: SessionStore, landscape: Boolean) {
    store.setLandscape(landscape)
}
