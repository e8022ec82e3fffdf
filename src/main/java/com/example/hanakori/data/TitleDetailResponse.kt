/*
 * Bundles a title's detail data: its summary, description, dubbing options with the selected id,
 * episodes, seasons, a season-by-dubbing matrix, comments, viewer state, and playback restriction
 * details.
 */
package com.example.hanakori.data

data class TitleDetailResponse(
    val title: TitleSummary = TitleSummary(),
    val description: String = "",
    val dubbings: List<DubbingOption> = emptyList(),
    val selectedDubbingId: Int = 0,
    val episodes: List<EpisodeSummary> = emptyList(),
    val seasons: List<SeasonSummary> = emptyList(),
    val seasonDubbingMatrix: List<SeasonDubbingMatrixEntry> = emptyList(),
    val comments: List<TitleComment> = emptyList(),
    val viewer: TitleViewerState = TitleViewerState(),
    val latestEpisode: LatestEpisodeNotice? = null,
    val playbackRestricted: Boolean = false,
    val playbackRestrictionMessage: String = "",
)
