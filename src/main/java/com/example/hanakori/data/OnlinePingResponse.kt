/*
 * Result of an online ping; with no values set it reads as failed, zero online and no error.
 */
package com.example.hanakori.data

data class OnlinePingResponse(
    val success: Boolean = false,
    val online: Int = 0,
    val error: String = ""
)
