/*
 * Carries episode and season summary lists, both defaulting to empty.
 */
package com.example.hanakori.data

data class TitleSourceEpisodesResponse(
    val episodes: List<EpisodeSummary> = emptyList(),
    val seasons: List<SeasonSummary> = emptyList(),
)
