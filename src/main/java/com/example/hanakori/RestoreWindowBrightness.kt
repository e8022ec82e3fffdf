/*
 * On dispose, writes the saved brightness back to the window.
 */
package com.example.hanakori

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreWindowBrightness(
    private val window: Window,
    private val originalWindowBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        // Reassigning attributes after changing them is what applies the new brightness to the
        // window.
        window.attributes = window.attributes.apply {
            screenBrightness = originalWindowBrightness
        }
    }
}
