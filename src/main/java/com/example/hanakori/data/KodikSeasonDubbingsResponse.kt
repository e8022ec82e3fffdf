package com.example.hanakori.data

/** Список озвучек KODIK для сезона. */
data class KodikSeasonDubbingsResponse(
    val seasonNumber: Int = 0,
    val dubbings: List<DubbingOption> = emptyList()
)
