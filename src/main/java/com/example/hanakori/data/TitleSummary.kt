/*
 * Immutable catalog record for one title, with every property defaulted so an instance can be
 * built even when some fields are absent.
 */
package com.example.hanakori.data

/**
 * The two episode counts are kept as separate fields, contentKind falls back to "donghua", and
 * every list defaults to empty rather than null.
 */
data class TitleSummary(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    val alternativeNames: List<String> = emptyList(),
    val posterUrl: String = "",
    val episodeCount: Int = 0,
    val actualEpisodeCount: Int = 0,
    val ratingScore: Double = 0.0,
    val popularityScore: Int = 0,
    val contentKind: String = "donghua",
    val badges: List<TitleBadge> = emptyList(),
    val filterGroups: List<TitleFilterGroup> = emptyList(),
    val dubbings: List<DubbingOption> = emptyList(),
    val coverImages: List<TitleImage> = emptyList(),
    val screenshotImages: List<TitleImage> = emptyList()
)
