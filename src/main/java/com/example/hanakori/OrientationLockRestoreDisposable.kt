/*
 * On disposal, writes back the orientation value captured earlier, which undoes whatever
 * orientation the effect had requested for the activity.
 */
package com.example.hanakori

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationLockRestoreDisposable(
    private val activity: ComponentActivity,
    private val previousOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = previousOrientation
    }
}
