package com.example.hanakori.data

/**
 * "https://a.example" becomes "https://a.example/"; a value ending in "/" is kept.
 */
fun ensureTrailingSlash(value: String): String = if (value.endsWith("/")) value else "$value/"

@JvmName("ensureTrailingSlashOf")
fun String.ensureTrailingSlash(): String = ensureTrailingSlash(this)
