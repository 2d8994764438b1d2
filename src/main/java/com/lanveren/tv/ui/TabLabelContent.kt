package com.lanveren.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Type-safe wrapper around one bottom-bar tab's label slot. */
class TabLabelContent(private val tab: Tab) {
    @Composable
    fun Content() {
        // The string resolves during composition, so it follows the current locale.
        FitLabel(stringResource(tab.label))
    }
}
