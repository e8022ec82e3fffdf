package com.example.hanakori

/**
 * A checked auth callback: legacy claims carry a bare token with blank nonce and request id.
 */
data class MobileAuthClaim(
    val code: String = "",
    val nonce: String = "",
    val requestId: String = "",
    val legacy: Boolean = false,
)
