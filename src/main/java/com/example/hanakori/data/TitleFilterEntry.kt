package com.example.hanakori.data

/**
 * Every field defaults to empty.
 */
data class TitleFilterEntry(
    val name: String = "",
    val slug: String = "",
)
