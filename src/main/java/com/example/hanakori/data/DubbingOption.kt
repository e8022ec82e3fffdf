package com.example.hanakori.data

/**
 * All fields default, so an unset dubbing has id 0, no episodes and is not the default one.
 */
data class DubbingOption(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val episodeCount: Int = 0,
    val isDefault: Boolean = false,
)
