/*
 * Groups filter entries under a name and slug, all defaulting empty.
 */
package com.example.hanakori.data

data class TitleFilterGroup(
    val name: String = "",
    val slug: String = "",
    val entries: List<TitleFilterEntry> = emptyList(),
)
