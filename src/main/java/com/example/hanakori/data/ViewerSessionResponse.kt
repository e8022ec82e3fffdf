/*
 * Session snapshot whose defaults describe an unauthenticated viewer with no user, an empty CSRF
 * token, and no favorites or progress.
 */
package com.example.hanakori.data

data class ViewerSessionResponse(
    val authenticated: Boolean = false,
    val csrfToken: String = "",
    val user: ViewerUser? = null,
    val favoriteTitleSlugs: List<String> = emptyList(),
    val progress: List<PlaybackProgress> = emptyList(),
    val profileMedia: ProfileMediaHints = ProfileMediaHints()
)
