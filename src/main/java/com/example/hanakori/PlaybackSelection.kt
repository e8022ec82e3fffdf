/*
 * Builds the season, episode, source and dubbing choices for playback and turns saved progress
 * into a starting selection. Season lists come either from episode data or from a season/dubbing
 * matrix, and both are ordered by seasonSortOrder. The resolve functions then pick one entry from
 * such a list: resume progress first, then a stored preference, then the first item. Source choice
 * and selector visibility both go through resolveVisibleSources, so they always agree. Every
 * function is pure and shares no state.
 */
package com.example.hanakori

import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.SeasonDubbingMatrixDubbing
import com.example.hanakori.data.SeasonDubbingMatrixEntry
import com.example.hanakori.data.SeasonSummary
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.VideoSource
import com.example.hanakori.data.visiblePlaybackContent

/**
 * Finds a two-number range joined by a hyphen, en dash or em dash anywhere in a name; the next
 * regex requires the whole string to be one number or such a range, and the prefix regex strips a
 * leading episode word plus an optional separator, ignoring case.
 */
private val EpisodeListRangeRegex = Regex("""\d+\s*[-–—]\s*\d+""")
private val EpisodeListNumberOnlyRegex = Regex("""^\d+(?:\s*[-–—]\s*\d+)?$""")
private val EpisodeListTitlePrefixRegex = Regex("""^\s*(?:эпизод|серия|episode|ep\.?)\s*[:№#.-]?\s*""", RegexOption.IGNORE_CASE)

/**
 * Seasons with a null, zero or negative number sort after every numbered one, with ties broken by
 * id; for example numbers 2, null, 1 order as 1, 2, null.
 */
private val seasonSortOrder = compareBy<SeasonSummary>(
    { it.seasonNumber?.takeIf { n -> n > 0 } ?: Int.MAX_VALUE },
    { it.id }
)

fun playbackSeasonOptions(
    seasons: List<SeasonSummary>,
    episodes: List<EpisodeSummary>,
    unassignedSeasonName: String
): List<SeasonSummary> {
    // Each season's episodeIds are cut to episodes actually present, and seasons left empty are
    // dropped, so an API season appears only when it has matching episodes.
    val validEpisodeIds = episodes.map { it.id }.toSet()
    val fromApi = seasons
        .map { season -> season.copy(episodeIds = season.episodeIds.filter { it in validEpisodeIds }) }
        .filter { it.episodeIds.isNotEmpty() }
    val knownSeasonIds = fromApi.map { it.id }.toSet()
    // Episodes whose positive seasonId is not among the kept seasons get a synthesized season,
    // named from the first episode's seasonName or a numbered fallback; this also revives an API
    // season whose episodeIds did not match.
    val orphaned = episodes
        .filter { it.seasonId > 0 && it.seasonId !in knownSeasonIds }
        .groupBy { it.seasonId }
        .map { (id, eps) ->
            SeasonSummary(
                id = id,
                name = eps.first().seasonName.ifBlank { "Сезон $id" },
                slug = eps.first().seasonSlug,
                episodeIds = eps.map { it.id }
            )
        }
    // Episodes with seasonId 0 form one season with id 0 and the caller's name; episodes with a
    // negative seasonId land in no season.
    val unassigned = episodes.filter { it.seasonId == 0 }.takeIf { it.isNotEmpty() }?.let { eps ->
        SeasonSummary(
            id = 0,
            name = unassignedSeasonName,
            slug = "unassigned",
            episodeIds = eps.map { it.id }
        )
    }
    // distinctBy keeps the first occurrence, so API seasons win over synthesized ones, and the
    // earlier of duplicate API ids is kept.
    return (fromApi + orphaned + listOfNotNull(unassigned))
        .distinctBy { it.id }
        .sortedWith(seasonSortOrder)
}

fun resolvePlaybackSeasonId(
    preferredSeasonId: Int,
    seasons: List<SeasonSummary>,
    resumeEpisodeId: Int? = null
): Int? {
    // The season listing the resume episode wins; otherwise the preferred id if present, then the
    // first season, and null only for an empty list.
    if (resumeEpisodeId != null) {
        seasons.firstOrNull { resumeEpisodeId in it.episodeIds }?.let { return it.id }
    }
    return seasons.firstOrNull { it.id == preferredSeasonId }?.id
        ?: seasons.firstOrNull()?.id
}

fun resolvePlaybackResumeEpisodeId(
    localProgressEpisodeId: Int?,
    serverResumeEpisodeId: Int,
    episodes: List<EpisodeSummary>
): Int? {
    val validEpisodeIds = episodes.map { it.id }.toSet()
    // Local progress beats the server value, but each must be positive and among the given
    // episodes; for example local 0 and server 7 present gives 7, and neither valid gives null.
    return localProgressEpisodeId
        ?.takeIf { it > 0 && it in validEpisodeIds }
        ?: serverResumeEpisodeId.takeIf { it > 0 && it in validEpisodeIds }
}

/**
 * Falls back to the dubbing name when the slug is blank, so one episode id under two dubbings
 * still yields distinct keys.
 */
fun playbackEpisodeListKey(episode: EpisodeSummary): String =
    "${episode.id}:${episode.dubbingSlug.ifBlank { episode.dubbingName }}"

fun filterPlaybackEpisodes(
    episodes: List<EpisodeSummary>,
    selectedSeasonId: Int? = null,
    selectedDubbingSlug: String = ""
): List<EpisodeSummary> {
    var filtered = episodes
    // A null season id keeps episodes from all seasons.
    if (selectedSeasonId != null) {
        filtered = filtered.filter { it.seasonId == selectedSeasonId }
    }
    if (selectedDubbingSlug.isNotBlank()) {
        // если для озвучки нет эпизодов, список остаётся без фильтра по озвучке
        filtered = filtered
            .filter { it.dubbingSlug == selectedDubbingSlug }
            .ifEmpty { filtered }
    }
    // Ordered by sortOrder, then episodeNumber, then id, so the result is stable whatever the
    // input order.
    return filtered.sortedWith(compareBy({ it.sortOrder }, { it.episodeNumber }, { it.id }))
}

fun matrixSeasonOptions(
    matrix: List<SeasonDubbingMatrixEntry>,
    unassignedSeasonName: String
): List<SeasonSummary> =
    matrix
        .map { entry ->
            SeasonSummary(
                id = entry.seasonId,
                name = when {
                    // Branch order matters: id 0 always takes the unassigned name, even if the
                    // entry has its own name. These seasons carry no episodeIds, so a resume
                    // lookup by episodeIds never matches them.
                    entry.seasonId == 0 -> unassignedSeasonName
                    entry.seasonName.isNotBlank() -> entry.seasonName
                    entry.seasonNumber > 0 -> "Сезон ${entry.seasonNumber}"
                    else -> "Сезон ${entry.seasonId}"
                },
                slug = if (entry.seasonId == 0) "unassigned" else "season-${entry.seasonId}",
                seasonNumber = entry.seasonNumber,
                episodeIds = emptyList()
            )
        }
        .distinctBy { it.id }
        .sortedWith(seasonSortOrder)

fun resolveMatrixSeasonDubbing(
    matrix: List<SeasonDubbingMatrixEntry>,
    seasonId: Int?,
    preferredDubbingSlug: String = ""
): SeasonDubbingMatrixDubbing? {
    if (matrix.isEmpty()) return null
    // An unknown or null seasonId falls back to the first matrix entry; the result is null when
    // that season has no dubbings.
    val season = matrix.firstOrNull { it.seasonId == seasonId }
        ?: matrix.firstOrNull()
        ?: return null
    val preferred = preferredDubbingSlug.trim()
    if (preferred.isNotBlank()) {
        // The preferred slug is trimmed before comparing; if no dubbing matches, the season's
        // first dubbing is returned.
        season.dubbings.firstOrNull { it.dubbingSlug == preferred }?.let { return it }
    }
    return season.dubbings.firstOrNull()
}

fun resolveMatrixPlaybackSeasonId(
    preferredSeasonId: Int,
    matrix: List<SeasonDubbingMatrixEntry>,
    fallbackSeasons: List<SeasonSummary>,
    resumeEpisodeId: Int? = null,
    episodes: List<EpisodeSummary> = emptyList()
): Int? {
    if (resumeEpisodeId != null) {
        // The resume episode's own seasonId counts only if the matrix or the fallback seasons know
        // it; otherwise the fallback seasons' episodeIds are searched.
        episodes.firstOrNull { it.id == resumeEpisodeId }?.seasonId?.let { seasonId ->
            if (matrix.any { it.seasonId == seasonId } || fallbackSeasons.any { it.id == seasonId }) {
                return seasonId
            }
        }
        fallbackSeasons.firstOrNull { resumeEpisodeId in it.episodeIds }?.let { return it.id }
    }
    // Any non-empty matrix decides alone; the fallback seasons are used only when the matrix is
    // empty.
    if (matrix.isNotEmpty()) {
        return matrix.firstOrNull { it.seasonId == preferredSeasonId }?.seasonId
            ?: matrix.firstOrNull()?.seasonId
    }
    return resolvePlaybackSeasonId(preferredSeasonId, fallbackSeasons, resumeEpisodeId)
}

fun kodikCatalogSeasons(sources: TitleSourcesResponse?): List<SeasonSummary> =
    sources?.sources?.firstOrNull { it.id == "kodik" }?.seasons.orEmpty()
        .mapNotNull { season ->
            val id = season.seasonNumber?.takeIf { it > 0 } ?: season.id
            if (id <= 0) null else season.copy(
                id = id,
                name = season.name.ifBlank { "Сезон $id" },
                slug = season.slug.ifBlank { "season-$id" },
                seasonNumber = id
            )
        }

fun resolveVisibleSources(sources: List<VideoSource>): List<VideoSource> =
    sources.filter { it.isAvailable }.distinctBy { it.id }

fun shouldShowSourceSelector(sources: List<VideoSource>): Boolean =
    resolveVisibleSources(sources).size > 1

fun resolveInitialSource(
    sources: List<VideoSource>,
    preferredSourceId: String,
    apiDefaultSourceId: String
): VideoSource? {
    val visibleSources = resolveVisibleSources(sources)
    if (visibleSources.isEmpty()) return null
    // A lone visible source is returned whatever the preferences say; otherwise preferred, then
    // API default, then first.
    if (visibleSources.size == 1) return visibleSources.first()
    return visibleSources.firstOrNull { it.id == preferredSourceId }
        ?: visibleSources.firstOrNull { it.id == apiDefaultSourceId }
        ?: visibleSources.firstOrNull()
}

fun resolveAvailableDubbings(
    source: VideoSource,
    allDubbings: List<DubbingOption>,
    kodikSeasonDubbings: List<DubbingOption> = emptyList()
): List<DubbingOption> {
    // For the "kodik" source a non-empty season list replaces the source's own dubbings; other
    // sources ignore both and use allDubbings.
    return if (source.id == "kodik") {
        kodikSeasonDubbings.ifEmpty { source.dubbings }
    } else {
        allDubbings
    }
}

fun resolveTitlePlaybackAvailability(
    detail: TitleDetailResponse,
    sourcesState: AsyncState<TitleSourcesResponse>?
): TitlePlaybackAvailability {
    // Only a Data state yields a response, so any other state leaves hasKodikSource false.
    val sourcesResponse = (sourcesState as? AsyncState.Data)?.value
    // Either the response flag or an available "kodik" entry in the source list marks the source
    // as present.
    val hasKodikSource = sourcesResponse?.hasKodik == true
        || sourcesResponse?.sources.orEmpty().any { it.id == "kodik" && it.isAvailable }
    // Only null, Loading and Idle count as pending; any other state, even one without data, is
    // settled.
    val sourcesPending = sourcesState == null
        || sourcesState is AsyncState.Loading
        || sourcesState is AsyncState.Idle
    val playbackRestricted = detail.playbackRestricted
    // A restriction short-circuits, so visiblePlaybackContent is not called; otherwise a known
    // "kodik" source alone is enough for hasPlayback.
    val hasVisibleEpisodes = !playbackRestricted && run {
        val visibleContent = visiblePlaybackContent(detail)
        visibleContent.episodes.isNotEmpty() ||
            visibleContent.dubbings.any { it.episodeCount > 0 } ||
            hasKodikSource
    }
    return TitlePlaybackAvailability(
        playbackRestricted = playbackRestricted,
        hasPlayback = hasVisibleEpisodes,
        hasKodikSource = hasKodikSource,
        sourcesPending = sourcesPending
    )
}

fun getDefaultDubbingForSource(
    source: VideoSource,
    allDubbings: List<DubbingOption>
): DubbingOption? {
    // The "kodik" source ignores isDefault and takes the first dubbing; other sources prefer one
    // marked default.
    return if (source.id == "kodik") {
        allDubbings.firstOrNull()
    } else {
        allDubbings.firstOrNull { it.isDefault } ?: allDubbings.firstOrNull()
    }
}

/** Доля просмотра эпизода в диапазоне 0f..1f. */
fun playbackEpisodeProgressFraction(positionMs: Long, durationMs: Long = 0L): Float {
    // Negative inputs clamp to 0, so a negative position always gives 0f.
    val position = positionMs.coerceAtLeast(0L)
    val duration = durationMs.coerceAtLeast(0L)
    if (position <= 0L) return 0f
    // The estimate is capped at 0.99, so it never reads as finished; for example 660000 ms gives
    // 0.5. With a duration, 30000 of 60000 gives 0.5 and a position past the end clamps to 1.
    return if (duration <= 0L) {
        // Без длительности считаем от 22 минут — типичного эпизода аниме.
        (position / 1_320_000f).coerceIn(0f, 0.99f)
    } else {
        (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    }
}

fun episodeListLabel(episode: EpisodeSummary): String {
    val raw = episode.name.trim()
    // For example "Episode 5" becomes "5" once the prefix is stripped.
    val withoutPrefix = raw.replaceFirst(EpisodeListTitlePrefixRegex, "").trim()
    // A name that is only a prefix strips to blank, so the raw text is kept instead.
    val name = withoutPrefix.ifBlank { raw }
    val displayRange = EpisodeListRangeRegex.find(name)?.value
    // A name that is exactly a range, such as "12-13", gets the plural label with that range.
    if (displayRange != null && name.matches(EpisodeListNumberOnlyRegex)) {
        return "Серии $displayRange"
    }
    if (name.isBlank() || name.matches(EpisodeListNumberOnlyRegex)) {
        // The number comes from episodeNumber, then the stripped or raw text parsed as an integer,
        // then a positive sortOrder; with none, the generic label is used.
        val number = episode.episodeNumber?.takeIf { it > 0 }
            ?: withoutPrefix.toIntOrNull()
            ?: raw.toIntOrNull()
            ?: episode.sortOrder.takeIf { it > 0 }
        return if (number != null) "Серия $number" else "Эпизод"
    }
    // Any other title is shown without its prefix; for example "Episode: Arrival" becomes
    // "Arrival".
    return withoutPrefix.ifBlank { raw }.ifBlank { "Эпизод" }
}
