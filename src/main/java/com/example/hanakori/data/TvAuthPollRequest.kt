package com.example.hanakori.data

/**
 * Carries the poll token of the start reply with the same device id, nonce and request id.
 */
data class TvAuthPollRequest(
    val pollToken: String = "",
    val deviceId: String = "",
    val nonce: String = "",
    val requestId: String = "",
)
