/*
 * Renders one episode chip in a lazy list. It looks up the episode by index, marks it selected
 * when its id equals currentEpisodeId, and gives it a handler that opens that episode.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.EpisodeSummary

internal class PlayerInlineEpisodeItem(
    private val items: List<EpisodeSummary>,
    private val currentEpisodeId: Int,
    private val onOpenEpisode: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val episodeItem = items[index]
        val selected = episodeItem.id == currentEpisodeId
        // Keyed on the callback and the episode, so the chip receives the same lambda across
        // recompositions until either one changes.
        val openEpisode = remember(onOpenEpisode, episodeItem) {
            { onOpenEpisode(episodeItem.id) }
        }
        EpisodeJumpChip(
            episodeItem,
            selected,
            openEpisode
        )
    }
}
