package com.example.hanakori.data

/**
 * A legacy claim sends code; a bound claim sends claimToken with its nonce and request id.
 */
data class AuthClaimRequest(
    val code: String = "",
    val claimToken: String = "",
    val deviceId: String = "",
    val clientNonce: String = "",
    val requestId: String = "",
)
