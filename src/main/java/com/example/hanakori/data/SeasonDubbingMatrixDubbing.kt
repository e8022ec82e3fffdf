/*
 * Describes one dubbing within a season by id, name, slug and episode count.
 */
package com.example.hanakori.data

data class SeasonDubbingMatrixDubbing(
    val dubbingId: Int = 0,
    val dubbingName: String = "",
    val dubbingSlug: String = "",
    val episodeCount: Int = 0,
)
