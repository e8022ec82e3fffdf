/*
 * A disposal result whose dispose does nothing, for effects with nothing to undo.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

internal class LandscapeOrientationNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
