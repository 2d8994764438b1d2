/*
 * Dispose result that leaves full-screen mode by showing the system bars again. Only when not on
 * TV, it also resets the requested orientation to unspecified.
 */
package com.lanveren.tv.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class FullScreenRestore(
    private val controller: WindowInsetsControllerCompat,
    private val isTv: Boolean,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
        // Off TV, release the orientation lock.
        if (!isTv) activity.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
