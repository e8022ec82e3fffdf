/*
 * Exercises the pure watch-list helpers with inline fixtures, each call's expected result listed
 * beside it, covering season grouping, season and resume choice, episode filtering, labels,
 * progress, source choice and Kodik seasons.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary as E
import com.example.hanakori.data.SeasonDubbingMatrixEntry as M
import com.example.hanakori.data.SeasonSummary as S
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.VideoSource as V
import org.junit.Assert.assertEquals
import org.junit.Test

/** The watch list's rules (PlaybackSelection.kt), as the watch list and title page call them. */
class PlaybackSelectionRulesTest {
    @Test
    fun seasonOptionsKeepOrphanedAndUnassignedEpisodesInOrder() {
        val seasons = listOf(S(2, "Второй", seasonNumber = 2, episodeIds = listOf(3, 99)), S(1, "Первый", seasonNumber = 1, episodeIds = listOf(1)),
            S(5, "Пустой", seasonNumber = 3, episodeIds = listOf(98)))
        val episodes = listOf(E(1, seasonId = 1), E(3, seasonId = 2), E(4, seasonId = 7, seasonSlug = "s7"), E(5), E(6, seasonId = 7, seasonName = "Иной"))
        val options = playbackSeasonOptions(seasons, episodes, "Без сезона")
        // Season 5 and listed id 99 drop out for lack of episodes; unassigned episode 5 forms
        // group 0, and unlisted season 7 gathers 4 and 6 after it.
        assertEquals(listOf(1 to listOf(1), 2 to listOf(3), 0 to listOf(5), 7 to listOf(4, 6)), options.map { it.id to it.episodeIds })
        // Ordered by season number; the orphan is named from its id, not from episode 6's season
        // name.
        assertEquals(listOf("Первый", "Второй", "Без сезона", "Сезон 7"), options.map { it.name })
        assertEquals("s7", options.last().slug)
    }

    @Test
    fun seasonResolutionPrefersTheResumeEpisodesSeason() {
        val seasons = listOf(S(1, episodeIds = listOf(1, 2)), S(2, episodeIds = listOf(3)))
        // A known preferred id wins; unknown 9 takes the first season; resume episode 3 moves to
        // season 2, unlisted 99 does not; no seasons give null.
        assertEquals(listOf(2, 1, 2, 2, null), listOf(resolvePlaybackSeasonId(2, seasons), resolvePlaybackSeasonId(9, seasons),
            resolvePlaybackSeasonId(1, seasons, 3), resolvePlaybackSeasonId(2, seasons, 99), resolvePlaybackSeasonId(2, emptyList(), 3)))
        val matrix = listOf(M(4), M(6))
        val fallback = listOf(S(8, episodeIds = listOf(20)))
        val episodes = listOf(E(10, seasonId = 6), E(11, seasonId = 9))
        fun matrixSeason(preferred: Int, resume: Int?, m: List<M> = matrix) = resolveMatrixPlaybackSeasonId(preferred, m, fallback, resume, episodes)
        // Episode 10's matrix season 6 wins; 11's season 9 is outside the matrix; episode 20 picks
        // fallback season 8; unknown 5 takes the first entry; an empty matrix takes the fallback.
        assertEquals(listOf(6, 4, 8, 6, 4, 8), listOf(matrixSeason(4, 10), matrixSeason(4, 11), matrixSeason(6, 20),
            matrixSeason(6, null), matrixSeason(5, null), matrixSeason(3, null, emptyList())))
    }

    @Test
    fun resumeEpisodeIsLocalThenServerWhenListed() {
        val episodes = listOf(E(1), E(2))
        // The local id counts only if listed and non-zero (2, not 5 or 0); the server id likewise,
        // so 0 and 7 give null.
        assertEquals(listOf(2, 1, 2, null, null), listOf(resolvePlaybackResumeEpisodeId(2, 1, episodes), resolvePlaybackResumeEpisodeId(5, 1, episodes),
            resolvePlaybackResumeEpisodeId(0, 2, episodes), resolvePlaybackResumeEpisodeId(null, 0, episodes), resolvePlaybackResumeEpisodeId(null, 7, episodes)))
    }

    @Test
    fun episodeFilterKeepsTheSeasonWhenTheDubbingHasNoEpisodes() {
        val episodes = listOf(E(1, sortOrder = 2, seasonId = 1, dubbingSlug = "a"), E(2, sortOrder = 1, seasonId = 1, dubbingSlug = "a"),
            E(3, seasonId = 1, dubbingSlug = "b"), E(4, seasonId = 2, dubbingSlug = "c"))
        assertEquals(listOf(2, 1), filterPlaybackEpisodes(episodes, 1, "a").map { it.id })
        // Dubbing c has no season-1 episodes, so all of season 1 stays, sorted.
        assertEquals(listOf(3, 2, 1), filterPlaybackEpisodes(episodes, 1, "c").map { it.id })
    }

    @Test
    fun episodeLabelsReadRangesPrefixesAndNumbers() {
        val labels = listOf(E(name = "Эпизод 1-3"), E(name = "Episode 5", episodeNumber = 7), E(name = "Серия: 4"), E(name = "12"),
            E(sortOrder = 9), E(), E(name = "ep. Начало пути"))
        // A range gives the plural, episodeNumber outranks the name's 5, sortOrder serves when
        // there is no name, Эпизод when there is nothing, and a wordy name just loses its prefix.
        assertEquals(listOf("Серии 1-3", "Серия 7", "Серия 4", "Серия 12", "Серия 9", "Эпизод", "Начало пути"), labels.map(::episodeListLabel))
    }

    @Test
    fun progressWithoutDurationCountsFromTwentyTwoMinutesAndNeverCompletes() {
        // No duration assumes 22 minutes: 660000 of 1320000 ms is 0.5, and longer caps at 0.99;
        // with a duration the fraction clamps to 0..1.
        assertEquals(listOf(0.5f, 0.99f, 0f, 0f, 0.5f, 1f), listOf(playbackEpisodeProgressFraction(660_000), playbackEpisodeProgressFraction(5_000_000),
            playbackEpisodeProgressFraction(0), playbackEpisodeProgressFraction(-5, 100), playbackEpisodeProgressFraction(50, 100), playbackEpisodeProgressFraction(150, 100)))
    }

    @Test
    fun initialSourceIsPreferredThenApiDefaultAmongAvailableOnes() {
        val sources = listOf(V("default"), V("kodik"), V("x", isAvailable = false), V("kodik"))
        // Preferred wins; unavailable x falls to the API default; empty ids give the first listed;
        // nothing available gives null.
        assertEquals(listOf("kodik", "kodik", "default", "kodik", null), listOf(resolveInitialSource(sources, "kodik", "default"),
            resolveInitialSource(sources, "x", "kodik"), resolveInitialSource(sources, "", ""),
            resolveInitialSource(listOf(V("kodik"), V("default", isAvailable = false)), "default", "default"),
            resolveInitialSource(listOf(V(isAvailable = false)), "default", "default")).map { it?.id })
    }

    @Test
    fun kodikSeasonsAreNumberedFromTheKodikSource() {
        val sources = TitleSourcesResponse(listOf(V("default", seasons = listOf(S(50))),
            V("kodik", seasons = listOf(S(11, seasonNumber = 2), S(12, "Спешл", "sp"), S(0, seasonNumber = 0)))))
        // Only the kodik source counts: number 2 becomes the id with generated name and slug, the
        // unnumbered special numbers itself by id, and number 0 drops out.
        assertEquals(listOf(S(2, "Сезон 2", "season-2", 2), S(12, "Спешл", "sp", 12)), kodikCatalogSeasons(sources))
        assertEquals(emptyList<S>(), kodikCatalogSeasons(null))
    }
}
