/*
 * Describes recommended image dimensions with ratio, display label and advice text, all zero or
 * empty by default.
 */
package com.example.hanakori.data

data class ProfileMediaSizeHint(
    val width: Int = 0,
    val height: Int = 0,
    val aspect: String = "",
    val label: String = "",
    val hint: String = ""
)
