/*
 * Enumerates the two profile media kinds, Avatar and Cover.
 */
package com.example.hanakori

internal enum class ProfileMediaAction {
    Avatar,
    Cover,
}
