/*
 * On disposal, sets the activity's requested orientation back to unspecified, so the system picks
 * the orientation again instead of keeping a forced one.
 */
package com.example.hanakori

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class LandscapeOrientationResetDisposable(
    private val activity: ComponentActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
