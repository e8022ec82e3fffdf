/*
 * A DisposableEffectResult whose dispose does nothing, for effects that need no cleanup.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
