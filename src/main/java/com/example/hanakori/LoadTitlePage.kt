/*
 * Requests a title page; a blank dubbing slug is sent as null rather than as an empty value.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.loadTitlePageResult(slug: String, requestedDubbingSlug: String) =
    api.getTitlePage(
        slug = slug,
        dubbingSlug = requestedDubbingSlug.takeIf { it.isNotBlank() },
    )
