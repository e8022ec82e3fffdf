/*
 * Chooses the playback season for a title, stores it in selectedSeasonId and reports it to the
 * view model. The Kodik source resolves against activeSeasonOptions and other sources against the
 * season-dubbing matrix, and both start from the saved preferred season. resumeSeasonApplied makes
 * the resume episode count only on the first call.
 */
package com.example.hanakori

import androidx.compose.runtime.MutableState

import com.example.hanakori.data.SeasonDubbingMatrixEntry
import com.example.hanakori.data.SeasonSummary
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitlePlaybackContent

internal fun syncPlaybackSeason(
    isKodikSourceSelected: Boolean,
    viewModel: HanakoriViewModel,
    data: TitleDetailResponse,
    sourceKey: String,
    activeSeasonOptions: List<SeasonSummary>,
    currentEpisodeId: Int?,
    matrix: List<SeasonDubbingMatrixEntry>,
    seasonOptions: List<SeasonSummary>,
    finalPlaybackContent: TitlePlaybackContent,
    resumeSeasonApplied: MutableState<Boolean>,
    selectedSeasonId: MutableState<Int?>,
) {
    // The resume episode is offered only before the first application; later calls rely on the
    // preferred season alone.
    val resumeSeason = when (isKodikSourceSelected) {
        true -> {
            val preferredSeason =
                viewModel.preferredTitleSeasonId(data.title.slug, sourceKey)
            resolvePlaybackSeasonId(
                preferredSeasonId = preferredSeason,
                seasons = activeSeasonOptions,
                resumeEpisodeId = currentEpisodeId.takeIf { !resumeSeasonApplied.value },
            )
        }

        false -> {
            val preferredSeason =
                viewModel.preferredTitleSeasonId(data.title.slug, sourceKey)
            resolveMatrixPlaybackSeasonId(
                preferredSeasonId = preferredSeason,
                matrix = matrix,
                fallbackSeasons = seasonOptions,
                resumeEpisodeId = currentEpisodeId.takeIf { !resumeSeasonApplied.value },
                episodes = finalPlaybackContent.episodes,
            )
        }
    }
    // Valid ids come from activeSeasonOptions, or from the matrix when that list is empty.
    val validSeasonIds =
        activeSeasonOptions.map { it.id }.toSet().ifEmpty {
            matrix.map { it.seasonId }.toSet()
        }
    // A later call keeps the current selection unless it is no longer a valid season id.
    if (!resumeSeasonApplied.value || selectedSeasonId.value !in validSeasonIds) {
        selectedSeasonId.value = resumeSeason
    }
    resumeSeasonApplied.value = true
    selectedSeasonId.value?.let { seasonId ->
        viewModel.selectTitleSeason(data.title.slug, seasonId, sourceKey)
    }
}
