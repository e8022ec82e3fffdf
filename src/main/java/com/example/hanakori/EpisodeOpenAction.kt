/*
 * Wraps an episode and a callback as a no-argument function that passes the episode's id.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

internal class EpisodeOpenAction(
    private val onOpenEpisode: (Int) -> Unit,
    private val episode: EpisodeSummary
) : () -> Unit {
    override fun invoke() {
        onOpenEpisode(episode.id)
    }
}
