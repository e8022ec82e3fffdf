/*
 * Renders one row of the playback episode list by deriving watched, current and progress state for
 * the episode at index and handing them to PlaybackEpisodeCard. On television the row gets the
 * episode's focus requester plus a FocusOrderLinker, so D-pad focus follows the displayed list;
 * elsewhere the plain Modifier is used. Open and watch-toggle callbacks are remembered action
 * objects, rebuilt only when their keys change.
 */
package com.example.hanakori

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.PlaybackProgress

@Composable
internal fun LazyItemScope.PlaybackEpisodeListItem(
    index: Int,
    displayedEpisodes: List<EpisodeSummary>,
    episodeFocusRequesters: Map<Int, FocusRequester>,
    viewModel: HanakoriViewModel,
    currentEpisodeId: Int?,
    titleProgress: PlaybackProgress?,
    isTelevision: Boolean,
    orderFocusRequester: FocusRequester,
    onOpenEpisode: (Int) -> Unit,
) {
    val episode = displayedEpisodes[index]
    // getValue throws if displayedEpisodes holds an episode whose id has no requester in the map.
    val requester = episodeFocusRequesters.getValue(episode.id)
    val isWatched = viewModel.isEpisodeWatched(episode.id)
    val isCurrent = currentEpisodeId == episode.id
    // Progress counts only when the title's saved progress belongs to this episode; otherwise
    // position and duration are both 0, so progress saved for episode 7 leaves episode 8's row at
    // zero.
    val progressFraction = playbackEpisodeProgressFraction(
        positionMs = titleProgress?.takeIf { it.episodeId == episode.id }?.positionMs ?: 0L,
        durationMs = titleProgress?.takeIf { it.episodeId == episode.id }?.durationMs ?: 0L,
    )
    val isLastItem = index == displayedEpisodes.lastIndex
    val itemModifier = if (isTelevision) {
        Modifier
            .focusRequester(requester)
            .focusProperties(
                remember(orderFocusRequester, index, episodeFocusRequesters, displayedEpisodes) {
                    FocusOrderLinker(
                        index = index,
                        orderFocusRequester = orderFocusRequester,
                        episodeFocusRequesters = episodeFocusRequesters,
                        displayedEpisodes = displayedEpisodes,
                    )
                },
            )
    } else {
        Modifier
    }
    PlaybackEpisodeCard(
        episode = episode,
        isCurrent = isCurrent,
        isWatched = isWatched,
        progressFraction = progressFraction,
        isLastItem = isLastItem,
        modifier = itemModifier,
        onOpen = remember(onOpenEpisode, episode) {
            EpisodeOpenAction(
                onOpenEpisode = onOpenEpisode,
                episode = episode,
            )
        },
        onToggleWatched = remember(isWatched, viewModel, episode) {
            EpisodeWatchToggleAction(
                isWatched = isWatched,
                viewModel = viewModel,
                episode = episode,
            )
        },
    )
}
