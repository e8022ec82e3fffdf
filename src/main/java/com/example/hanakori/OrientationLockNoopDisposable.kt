/*
 * A disposal result with an empty dispose, for effects that changed nothing.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

internal class OrientationLockNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
