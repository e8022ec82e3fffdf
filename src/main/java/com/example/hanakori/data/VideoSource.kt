/*
 * Describes one playback source; the defaults give an available source with id "default" and no
 * dubbings or seasons.
 */
package com.example.hanakori.data

data class VideoSource(
    val id: String = "default",
    val name: String = "VK CDN",
    val description: String = "",
    val isAvailable: Boolean = true,
    val dubbings: List<DubbingOption> = emptyList(),
    val seasons: List<SeasonSummary> = emptyList(),
    val hasKodik: Boolean = false
)
