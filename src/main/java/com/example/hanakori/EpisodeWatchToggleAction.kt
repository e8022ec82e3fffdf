/*
 * Toggles an episode's watched state through the view model, choosing removal or marking from the
 * flag captured at construction, not from live state.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

internal class EpisodeWatchToggleAction(
    private val isWatched: Boolean,
    private val viewModel: HanakoriViewModel,
    private val episode: EpisodeSummary
) : () -> Unit {
    override fun invoke() {
        if (isWatched) {
            viewModel.removeEpisodeWatched(episode.id)
        } else {
            viewModel.markEpisodeWatched(episode.id)
        }
    }
}
