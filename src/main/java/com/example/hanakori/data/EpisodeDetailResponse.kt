/*
 * Every property has a default, so Kotlin adds a no-arg constructor and Gson keeps these defaults
 * for fields missing from the JSON.
 */
package com.example.hanakori.data

data class EpisodeDetailResponse(
    val title: TitleSummary = TitleSummary(),
    val episode: EpisodeDetail = EpisodeDetail(),
    val episodes: List<EpisodeSummary> = emptyList(),
    val viewer: EpisodeViewerState = EpisodeViewerState(),
)
