package com.example.hanakori.data

/**
 * Every field defaults to empty or 0.
 */
data class TitleComment(
    val id: Int = 0,
    val text: String = "",
    val authorName: String = "",
    val authorAvatar: String = "",
    val createdAt: String = "",
)
