/*
 * Passes player events into Compose state holders so the UI redraws from them. Play state,
 * duration and position are copied on every playback-state change. The ended state marks the
 * episode watched and opens the next one at most once, until the player becomes ready again.
 * Frame, size and track events recompute rotation from the current video format and bump a nonce.
 * Errors go through a recovery ladder: change the selected quality, or refresh the sources while
 * the one-shot flag is unset, or finally show a failure with the controls visible.
 */
package com.example.hanakori

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.example.hanakori.data.EpisodeDetail
import com.example.hanakori.data.EpisodeQuality
import com.example.hanakori.data.EpisodeSummary

internal class PlayerListener(
    private val player: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
    private val viewModel: HanakoriViewModel,
    private val episode: EpisodeDetail,
    private val nextEpisode: EpisodeSummary?,
    private val onOpenEpisode: (Int) -> Unit,
    private val durationMsState: MutableLongState,
    private val isScrubbingState: MutableState<Boolean>,
    private val currentPositionMsState: MutableLongState,
    private val endedNavigationHandledState: MutableState<Boolean>,
    private val playbackIssueMessageState: MutableState<String>,
    private val detectedRotationDegreesState: MutableIntState,
    private val transformNonceState: MutableIntState,
    private val selectedQuality: EpisodeQuality,
    private val visibleQualities: List<EpisodeQuality>,
    private val context: Context,
    private val selectedQualityLabelState: MutableState<String>,
    private val selectedQualityHeightState: MutableIntState,
    private val sourceRecoveryAttemptedState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val controlsNonceState: MutableLongState
) : Player.Listener {
    /**
     * Reads player.isPlaying rather than trusting playWhenReady, because wanting to play does not
     * mean playback is running, for example while buffering.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        isPlayingState.value = player.isPlaying
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // An unknown duration is reported as a non-positive value, so anything not above zero is
        // stored as 0 and the UI never sees a negative length.
        durationMsState.longValue = player.duration.takeIf { it > 0L } ?: 0L
        // The position is left alone while the user drags the seek bar, so the thumb is not pulled
        // back. Negative positions are clamped to 0.
        if (!isScrubbingState.value) {
            currentPositionMsState.longValue = player.currentPosition.coerceAtLeast(0L)
        }
        isPlayingState.value = player.isPlaying
        when (playbackState) {
            Player.STATE_READY -> {
                // Re-arms auto-advance so a later end of playback can open the next episode again.
                // The ready state also clears any earlier issue message.
                endedNavigationHandledState.value = false
                if (playbackIssueMessageState.value.isNotBlank()) {
                    playbackIssueMessageState.value = ""
                }
            }
            Player.STATE_ENDED -> {
                // The watched mark runs on every ended event and is not guarded by the handled
                // flag.
                viewModel.markEpisodeWatched(episode.id)
                // The handled flag stops repeated ended callbacks from opening the next episode
                // twice. With no next episode, only the watched mark happens.
                if (!endedNavigationHandledState.value && nextEpisode != null) {
                    endedNavigationHandledState.value = true
                    onOpenEpisode(nextEpisode.id)
                }
            }
        }
    }

    override fun onRenderedFirstFrame() {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        // The nonce is incremented even when the degrees are unchanged, so observers of it re-run.
        // The same recompute happens on first frame, size change and track change, since the video
        // format can appear or change at any of them.
        transformNonceState.intValue += 1
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonceState.intValue += 1
    }

    override fun onTracksChanged(tracks: Tracks) {
        detectedRotationDegreesState.intValue = normalizeRotationDegrees(player.videoFormat)
        transformNonceState.intValue += 1
    }

    override fun onPlayerError(error: PlaybackException) {
        // Uses the quality's label, or its height when the label is blank: a height of 720 gives
        // "720p".
        val label = selectedQuality.quality.ifBlank { "${selectedQuality.height}p" }
        Log.e(
            "HanakoriPlayer",
            "Playback failed for $label (${selectedQuality.contentType}) ${selectedQuality.playbackUrl}",
            error
        )
        // This only decides whether the user sees a message. The recovery steps below run whether
        // or not it is true.
        val unsupported = isUnsupportedQualityPlaybackError(error)
        // Recovery order: switch to a nearby quality, then refresh the sources once, then give up.
        val fallbackQuality = if (shouldAttemptAutomaticQualityFallback(error)) {
            findNearestFallbackQuality(visibleQualities, selectedQuality)
        } else {
            null
        }
        if (fallbackQuality != null) {
            if (unsupported) {
                playbackIssueMessageState.value = context.getString(
                    R.string.player_quality_not_supported_switched,
                    qualityDisplayLabel(selectedQuality),
                    qualityDisplayLabel(fallbackQuality)
                )
            }
            // The fallback step only updates the selected-quality states and returns, so the
            // source refresh is not tried on this error.
            selectedQualityLabelState.value = fallbackQuality.quality
            selectedQualityHeightState.intValue = fallbackQuality.height
            return
        }
        // A refresh is tried only while this flag is false. This listener sets it and never clears
        // it, so later errors skip straight to the failure step.
        if (!sourceRecoveryAttemptedState.value) {
            if (unsupported) {
                playbackIssueMessageState.value = context.getString(
                    R.string.player_quality_not_supported_retrying,
                    qualityDisplayLabel(selectedQuality)
                )
            }
            sourceRecoveryAttemptedState.value = true
            viewModel.refreshEpisodeSources(episode.id, true)
            return
        }
        // Reached only when there is no fallback quality and a refresh was already tried. Bumping
        // the nonce lets observers react even if the controls were already visible.
        playbackIssueMessageState.value = context.getString(R.string.player_playback_failed)
        controlsVisibleState.value = true
        controlsNonceState.longValue += 1L
        isPlayingState.value = false
    }
}
