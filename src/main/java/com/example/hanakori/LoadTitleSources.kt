/*
 * Requests the list of sources for a title, passing the slug unchanged.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.loadTitleSourcesResult(slug: String) = api.getTitleSources(slug)
