/*
 * Draws a Material 3 navigation bar in the panel color that holds the tab items.
 */
package com.lanveren.tv.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanveren.tv.ui.theme.Buno

/** Navigation-bar container plus its items. */
class NavigationBarContent(private val tabState: MutableState<Tab>) {
    @Composable
    fun Content() {
        NavigationBar(containerColor = Buno.panel) {
            // The bar's RowScope is passed on so each item lays out in its row.
            NavigationBarItems(tabState).Content(this)
        }
    }
}
