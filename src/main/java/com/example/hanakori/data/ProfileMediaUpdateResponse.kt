/*
 * Result of a profile media update, with the new avatar and cover values, an optional user and
 * size hint, or error text.
 */
package com.example.hanakori.data

data class ProfileMediaUpdateResponse(
    val success: Boolean = false,
    val avatar: String = "",
    val coverUrl: String = "",
    val user: ViewerUser? = null,
    val recommended: ProfileMediaSizeHint? = null,
    val error: String = ""
)
