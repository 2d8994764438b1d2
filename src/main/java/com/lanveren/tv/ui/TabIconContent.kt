package com.lanveren.tv.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Type-safe wrapper around one bottom-bar tab's icon slot. */
class TabIconContent(private val tab: Tab) {
    @Composable
    fun Content() {
        // No content description, because the label slot already names the tab.
        Icon(tab.icon, contentDescription = null)
    }
}
