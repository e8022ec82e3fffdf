/*
 * Carries the outcome of a nickname and bio update, with an optional user and error text.
 */
package com.example.hanakori.data

data class ProfileTextUpdateResponse(
    val success: Boolean = false,
    val nickname: String = "",
    val bio: String = "",
    val user: ViewerUser? = null,
    val error: String = "",
)
