/*
 * Requests a source's episodes; a season number of zero or below, and a dubbing name that is blank
 * after trimming, are both sent as null.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.loadTitleSourceEpisodesResult(
    slug: String,
    sourceId: String,
    seasonNumber: Int?,
    dubbingName: String?,
) = api.getTitleSourceEpisodes(
    slug = slug,
    sourceId = sourceId,
    seasonNumber = seasonNumber?.takeIf { it > 0 },
    dubbingName = dubbingName?.trim()?.takeIf { it.isNotBlank() },
)
