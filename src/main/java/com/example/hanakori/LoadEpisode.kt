package com.example.hanakori

/**
 * refresh is sent only when true, else null; proxyMedia only for ids >= 1000000 with proxying
 * enabled.
 */
suspend fun HanakoriViewModel.loadEpisode(episodeId: Int, forceRefresh: Boolean) =
    api.getEpisode(
        id = episodeId,
        refresh = forceRefresh.takeIf { it },
        deviceType = playbackDeviceType,
        proxyMedia = if (episodeId >= 1000000 && _kodikMediaProxyEnabled) 1 else null,
    )
