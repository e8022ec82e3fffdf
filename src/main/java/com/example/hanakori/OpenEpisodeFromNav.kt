package com.example.hanakori

/** Открывает плеер по id эпизода из навигации, если id > 0. */
internal suspend fun openEpisodeFromNav(navEpisodeId: Int, viewModel: HanakoriViewModel) {
    // A zero or negative id means there is no episode, so nothing opens.
    if (navEpisodeId > 0) viewModel.openPlayerEpisode(navEpisodeId)
}
