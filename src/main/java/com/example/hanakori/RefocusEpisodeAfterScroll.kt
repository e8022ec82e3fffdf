/*
 * Scrolls the episode list to a target episode, clears the view model's pending watch focus if it
 * names that episode, and on television focuses that row.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.example.hanakori.data.EpisodeSummary
import kotlinx.coroutines.delay

internal suspend fun refocusEpisodeAfterScroll(
    focusEpisodeId: Int?,
    displayedEpisodes: List<EpisodeSummary>,
    listState: LazyListState,
    episodeListStartIndex: Int,
    pendingFocusEpisodeId: Int,
    viewModel: HanakoriViewModel,
    isTelevision: Boolean,
    episodeFocusRequesters: Map<Int, FocusRequester>
) {
    val targetEpisodeId = focusEpisodeId ?: return
    val targetIndex = displayedEpisodes.indexOfFirst { episode -> episode.id == targetEpisodeId }
    // A null id or an episode absent from the displayed list ends the call without scrolling.
    if (targetIndex < 0) return

    delay(80)
    // Episode rows come after the list's earlier items, so start 3 plus index 2 scrolls to item 5.
    listState.scrollToItem(
        index = episodeListStartIndex + targetIndex
    )

    if (pendingFocusEpisodeId == targetEpisodeId) {
        viewModel.consumeWatchFocusEpisode()
    }

    if (isTelevision) {
        delay(80)
        episodeFocusRequesters[targetEpisodeId]?.requestFocus()
    }
}
