package com.example.hanakori.data

/**
 * status is "pending", "expired" or "approved"; session is set once approved.
 */
data class TvAuthPollResponse(
    val status: String = "",
    val session: ViewerSessionResponse? = null,
    val error: String = "",
)
