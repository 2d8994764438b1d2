/*
 * Forwards the swipe-zap choice to the session store, suspending until it returns.
 */
package com.lanveren.tv.ui.settings

import com.lanveren.tv.data.local.SessionStore

/** Persists the swipe-zap setting. */
suspend fun applySwipeZap(store: SessionStore, swipeZap: Boolean) {
    store.setSwipeZap(swipeZap)
}
