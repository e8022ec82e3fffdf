package com.example.hanakori.data

/**
 * status is "pending" when pairing started; pollInterval is in seconds.
 */
data class TvAuthStartResponse(
    val status: String = "",
    val pairingUrl: String = "",
    val pollToken: String = "",
    val pollInterval: Int = 0,
    val error: String = "",
)
