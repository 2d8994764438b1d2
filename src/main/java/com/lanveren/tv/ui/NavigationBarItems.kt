/*
 * Renders one navigation item per Tab entry, in declaration order, and tapping an item writes that
 * tab into the shared state, which recomposes the bar with the new selection.
 */
package com.lanveren.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanveren.tv.ui.theme.Buno

/** The bottom-bar tabs, wired to [tabState]. */
class NavigationBarItems(private val tabState: MutableState<Tab>) {
    @Composable
    fun Content(scope: RowScope) {
        // Selection is recomputed on each recomposition by comparing each tab with the state
        // value, so only the matching item is marked selected.
        Tab.entries.forEach { tab ->
            scope.NavigationBarItem(
                selected = tab == tabState.value,
                onClick = { tabState.value = tab },
                icon = { TabIconContent(tab).Content() },
                label = { TabLabelContent(tab).Content() },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Buno.film,
                    selectedTextColor = Buno.snow,
                    indicatorColor = Buno.panel2,
                    unselectedIconColor = Buno.haze,
                    unselectedTextColor = Buno.haze,
                ),
            )
        }
    }
}
