package com.example.hanakori.data

/**
 * imageData is the frame as base64 text; when blank, captureMode is "server".
 */
data class EpisodeScreenshotSaveRequest(
    val imageData: String = "",
    val capturedSeconds: Double = 0.0,
    val qualityHeight: Int = 0,
    val captureMode: String = "client",
)
