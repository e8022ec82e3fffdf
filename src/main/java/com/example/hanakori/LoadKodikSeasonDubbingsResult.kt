/*
 * Requests the dubbings for one season of a title, passing both arguments unchanged.
 */
package com.example.hanakori

suspend fun HanakoriViewModel.loadKodikSeasonDubbingsResult(slug: String, seasonNumber: Int) =
    api.getKodikSeasonDubbings(
        slug = slug,
        seasonNumber = seasonNumber,
    )
