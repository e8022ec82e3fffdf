/*
 * Result for a Compose DisposableEffect: on dispose it unregisters the lifecycle observer, then
 * marks online presence inactive in the view model.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OnlinePresenceObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: HanakoriViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.setOnlinePresenceActive(active = false)
    }
}
