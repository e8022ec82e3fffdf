/*
 * Pairs a season's id, name and number with the dubbings listed for it.
 */
package com.example.hanakori.data

data class SeasonDubbingMatrixEntry(
    val seasonId: Int = 0,
    val seasonName: String = "",
    val seasonNumber: Int = 0,
    val dubbings: List<SeasonDubbingMatrixDubbing> = emptyList(),
)
