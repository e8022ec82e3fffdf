package com.example.hanakori.data

/**
 * liked is the title's favourite state after the toggle.
 */
data class FavoriteActionResponse(
    val success: Boolean = false,
    val liked: Boolean = false,
    val error: String = "",
)
