package com.example.hanakori.data

/**
 * "https://a.example" becomes "https://a.example/"; a value ending in "/" is kept.
 */
fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"
