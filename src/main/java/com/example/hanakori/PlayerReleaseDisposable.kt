/*
 * On disposal, leaves fullscreen, records the player's last position and saves progress for the
 * episode, then releases the player.
 */
package com.example.hanakori

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeDetail
import com.example.hanakori.data.EpisodeDetailResponse

internal class PlayerReleaseDisposable(
    private val onFullscreenChanged: (Boolean) -> Unit,
    private val player: ExoPlayer,
    private val viewModel: HanakoriViewModel,
    private val response: EpisodeDetailResponse,
    private val episode: EpisodeDetail,
    private val lastKnownPositionState: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        onFullscreenChanged(false)
        // Position and duration are read before release(), as a released player must not be
        // queried. A non-positive duration is saved as 0.
        val currentPosition = player.currentPosition
        lastKnownPositionState.longValue = currentPosition
        viewModel.saveProgress(
            response.title.slug,
            episode.id,
            episode.name,
            currentPosition,
            player.duration.takeIf { it > 0L } ?: 0L
        )
        player.release()
    }
}
