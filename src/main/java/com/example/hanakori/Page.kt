/*
 * Lists three page kinds: Home, Title and Episode.
 */
package com.example.hanakori

enum class Page {
    Home,
    Title,
    Episode,
}
