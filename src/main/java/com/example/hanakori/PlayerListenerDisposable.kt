/*
 * On disposal, detaches the listener from the player, so its callbacks stop writing into state
 * once the effect leaves composition.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
