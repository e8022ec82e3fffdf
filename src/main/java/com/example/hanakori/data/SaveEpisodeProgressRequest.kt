package com.example.hanakori.data

/**
 * seconds is the position; revision grows with each save so stale ones can be dropped.
 */
data class SaveEpisodeProgressRequest(
    val seconds: Double = 0.0,
    val revision: Int = 0,
)
