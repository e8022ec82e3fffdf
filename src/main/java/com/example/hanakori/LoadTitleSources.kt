package com.example.hanakori

/**
 * Slug is passed unchanged, with no blank check.
 */
suspend fun HanakoriViewModel.loadTitleSources(slug: String) = api.getTitleSources(slug)
