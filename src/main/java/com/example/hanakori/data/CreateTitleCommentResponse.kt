package com.example.hanakori.data

/**
 * comment is the stored comment, null when the server refused it.
 */
data class CreateTitleCommentResponse(
    val success: Boolean = false,
    val comment: TitleComment? = null,
    val error: String? = null,
)
