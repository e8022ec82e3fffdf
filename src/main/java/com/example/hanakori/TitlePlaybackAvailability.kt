/*
 * Bundles four flags describing whether a title can be played.
 */
package com.example.hanakori

data class TitlePlaybackAvailability(
    val playbackRestricted: Boolean,
    val hasPlayback: Boolean,
    val hasKodikSource: Boolean,
    val sourcesPending: Boolean,
)
