package com.example.hanakori

/**
 * force is sent only when true, else null; kodikProxy only for ids >= 1000000 with proxying
 * enabled.
 */
suspend fun HanakoriViewModel.fetchEpisode(episodeId: Int, forceRefresh: Boolean) =
    api.getEpisode(
        episodeId = episodeId,
        force = forceRefresh.takeIf { it },
        device = playbackDeviceType,
        kodikProxy = if (episodeId >= 1000000 && kodikMediaProxyEnabled) 1 else null,
    )
