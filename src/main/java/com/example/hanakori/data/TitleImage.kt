package com.example.hanakori.data

/**
 * An empty url means no image.
 */
data class TitleImage(
    val url: String = "",
)
