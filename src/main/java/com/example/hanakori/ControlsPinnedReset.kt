/*
 * On dispose, un-pins the controls through the callback, but only on television; on other devices
 * dispose does nothing.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

internal class ControlsPinnedReset(
    private val isTelevision: Boolean,
    private val onControlsPinnedChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        if (isTelevision) {
            onControlsPinnedChange(false)
        }
    }
}
