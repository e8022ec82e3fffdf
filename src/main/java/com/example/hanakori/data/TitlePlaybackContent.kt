package com.example.hanakori.data

/**
 * The episodes and dubbings of a title that playback may show.
 */
data class TitlePlaybackContent(
    val episodes: List<EpisodeSummary> = emptyList(),
    val dubbings: List<DubbingOption> = emptyList(),
)

/**
 * A restricted title shows nothing; otherwise its episodes and dubbings as loaded.
 */
fun visiblePlaybackContent(detail: TitleDetailResponse): TitlePlaybackContent =
    if (detail.playbackRestricted) TitlePlaybackContent() else TitlePlaybackContent(detail.episodes, detail.dubbings)
