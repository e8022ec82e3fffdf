/*
 * Starts TV sign-in pairing; each later poll repeats this deviceId, nonce and requestId.
 */
package com.example.hanakori.data

data class TvAuthStartRequest(
    val deviceId: String = "",
    val nonce: String = "",
    val requestId: String = "",
)
