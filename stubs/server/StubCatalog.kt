// Stand-in for the app's backend, for tests and the start command: the catalogue read from
// stubs/data and the JSON (snake_case, as the app's data classes expect) built from it.
package hanakori.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File

class OptionDef(val name: String = "", val slug: String = "")
class GroupDef(val name: String = "", val slug: String = "", val type: String = "", val badge: Boolean = false, val options: List<OptionDef> = emptyList())
class DubDef(val id: Int = 0, val name: String = "", val slug: String = "")
class TitleDef(
    val id: Int = 0, val slug: String = "", val name: String = "", val alternativeNames: List<String> = emptyList(),
    val contentKind: String = "", val description: String = "", val ratingScore: Double = 0.0, val popularityScore: Int = 0,
    val episodeCount: Int = 0, val addedAt: String = "", val poster: String = "", val screenshots: List<String> = emptyList(),
    val tags: Map<String, List<String>> = emptyMap(), val playbackRestricted: Boolean = false, val playbackRestrictionMessage: String = "",
)
class CatalogDef(val sortOptions: List<Map<String, String>> = emptyList(), val filterGroups: List<GroupDef> = emptyList(),
                 val dubbings: List<DubDef> = emptyList(), val titles: List<TitleDef> = emptyList())
class SeasonDef(val id: Int = 0, val title: String = "", val name: String = "", val slug: String = "", val seasonNumber: Int = 0)
class EpisodeDef(val id: Int = 0, val title: String = "", val seasonId: Int = 0, val episodeNumber: Int = 0, val name: String = "",
                 val dubbing: String = "", val qualities: List<Int> = emptyList(), val publishedAt: String = "", val processingRequests: Int = 0)
class KodikDubDef(val dubbing: String = "", val episodes: List<Int> = emptyList())
class KodikSeasonDef(val seasonNumber: Int = 0, val dubbings: List<KodikDubDef> = emptyList())
class EpisodesDef(val videoDurationMs: Long = 0, val kodikQualities: List<Int> = emptyList(), val seasons: List<SeasonDef> = emptyList(),
                  val episodes: List<EpisodeDef> = emptyList(), val kodik: Map<String, List<KodikSeasonDef>> = emptyMap())
class UserDef(val vkUserId: String = "", val nickname: String = "", val avatar: String = "", val coverUrl: String = "",
              val bio: String = "", val favoriteTitleIds: List<Int> = emptyList())
class CommentDef(val id: Int = 0, val titleId: Int = 0, val text: String = "", val authorName: String = "", val authorAvatar: String = "", val createdAt: String = "")
class UpdateDef(val file: String = "", val artifactKey: String = "", val force: Boolean = false, val body: String = "")
class SiteDef(val user: UserDef = UserDef(), val comments: List<CommentDef> = emptyList(), val appUpdate: UpdateDef = UpdateDef())

/** One playable episode of either source; kodik episodes (ids from 1 000 000) use the season number as season id. */
class Episode(val id: Int, val title: TitleDef, val source: String, val seasonId: Int, val seasonNumber: Int, val seasonName: String,
              val seasonSlug: String, val number: Int, val name: String, val dub: DubDef, val qualities: List<Int>, val publishedAt: String,
              val processingRequests: Int)

typealias Json = Map<String, Any?>

class StubCatalog(private val dir: File) {
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private inline fun <reified T> read(name: String): T = gson.fromJson(File(dir, "data/$name").readText(), T::class.java)

    val catalog = read<CatalogDef>("catalog.json")
    val episodesDef = read<EpisodesDef>("episodes.json")
    val site = read<SiteDef>("site.json")
    val mediaDir = File(dir, "media")
    val titles = catalog.titles
    val episodes: List<Episode>
    val videoDurationMs get() = episodesDef.videoDurationMs

    init {
        val dubs = catalog.dubbings.associateBy { it.slug }
        val bySlug = titles.associateBy { it.slug }
        val seasons = episodesDef.seasons.associateBy { it.id }
        val local = episodesDef.episodes.map { e ->
            val s = seasons[e.seasonId]
            Episode(e.id, bySlug.getValue(e.title), "default", e.seasonId, s?.seasonNumber ?: 0, s?.name.orEmpty(), s?.slug.orEmpty(),
                e.episodeNumber, e.name.ifBlank { "Серия ${e.episodeNumber}" }, dubs.getValue(e.dubbing), e.qualities, e.publishedAt, e.processingRequests)
        }
        val kodik = episodesDef.kodik.flatMap { (slug, list) ->
            list.flatMap { season ->
                season.dubbings.flatMap { d ->
                    d.episodes.mapIndexed { i, id ->
                        Episode(id, bySlug.getValue(slug), "kodik", season.seasonNumber, season.seasonNumber, "Сезон ${season.seasonNumber}",
                            "season-${season.seasonNumber}", i + 1, "Серия ${i + 1}", dubs.getValue(d.dubbing), episodesDef.kodikQualities, "", 0)
                    }
                }
            }
        }
        episodes = local + kodik
    }

    fun title(slug: String) = titles.firstOrNull { it.slug == slug }
    fun titleById(id: Int) = titles.firstOrNull { it.id == id }
    fun episode(id: Int) = episodes.firstOrNull { it.id == id }
    fun episodesOf(title: TitleDef, source: String) = episodes.filter { it.title.id == title.id && it.source == source }
        .sortedWith(compareBy({ it.seasonNumber }, { it.number }, { it.id }))
    fun media(path: String) = "${StubServer.BASE_URL}media/$path"

    // ---- catalogue: search, kind, filters (OR inside a group, AND across groups), sort, counts ----

    fun catalogJson(q: String?, sort: String?, kind: String?, light: Boolean, rawFilters: Map<String, List<String>>): Json {
        val groups = catalog.filterGroups
        val selected = groups.mapNotNull { g ->
            val values = rawFilters[g.slug].orEmpty().flatMap { it.split(',') }.map { it.trim() }
                .filter { v -> g.options.any { it.slug == v } }.distinct()
                .let { if (g.type == "multiselect") it else it.take(1) }
            if (values.isEmpty()) null else g.slug to values
        }.toMap()
        val needle = q?.trim()?.lowercase().orEmpty()
        val base = titles.filter { t ->
            (kind.isNullOrBlank() || t.contentKind == kind) &&
                (needle.isEmpty() || (listOf(t.name) + t.alternativeNames).any { needle in it.lowercase() })
        }
        fun matches(t: TitleDef, except: String?) = selected.all { (g, values) -> g == except || t.tags[g].orEmpty().any { it in values } }
        val effectiveSort = sort?.takeIf { s -> catalog.sortOptions.any { it["value"] == s } } ?: "popular"
        val found = base.filter { matches(it, null) }.sortedWith(
            when (effectiveSort) {
                "rating" -> compareByDescending<TitleDef> { it.ratingScore }
                "new" -> compareByDescending { it.addedAt }
                "name" -> compareBy { it.name.lowercase() }
                else -> compareByDescending { it.popularityScore }
            }.thenBy { it.id },
        )
        val filters = groups.map { g ->
            val pool = if (light) emptyList() else base.filter { matches(it, g.slug) }
            mapOf("name" to g.name, "slug" to g.slug, "type" to g.type, "options" to g.options.map { o ->
                mapOf("name" to o.name, "slug" to o.slug, "count" to pool.count { o.slug in it.tags[g.slug].orEmpty() })
            })
        }
        val chips = selected.flatMap { (g, values) ->
            val group = groups.first { it.slug == g }
            values.map { v -> mapOf("category_name" to group.name, "category_slug" to g, "value_name" to group.options.first { it.slug == v }.name, "value_slug" to v) }
        }
        return mapOf("titles" to found.map { summaryJson(it) }, "results_count" to found.size, "sort" to effectiveSort,
            "sort_options" to catalog.sortOptions, "filters" to filters, "selected_filters" to selected, "selected_filter_chips" to chips)
    }

    // ---- titles ----

    private fun dubbingCounts(title: TitleDef, source: String) = episodesOf(title, source).groupBy { it.dub }
        .entries.sortedWith(compareByDescending<Map.Entry<DubDef, List<Episode>>> { it.value.size }.thenBy { it.key.id })

    fun dubbingsJson(title: TitleDef, source: String = "default") = dubbingCounts(title, source).mapIndexed { i, (d, eps) ->
        mapOf("id" to d.id, "name" to d.name, "slug" to d.slug, "episode_count" to eps.size, "is_default" to (i == 0))
    }

    fun summaryJson(t: TitleDef): Json {
        val groups = catalog.filterGroups.filter { t.tags[it.slug].orEmpty().isNotEmpty() }
        fun entries(g: GroupDef) = g.options.filter { it.slug in t.tags[g.slug].orEmpty() }
        return mapOf(
            "id" to t.id, "slug" to t.slug, "name" to t.name, "description" to t.description, "alternative_names" to t.alternativeNames,
            "poster_url" to media(t.poster), "episode_count" to t.episodeCount,
            "actual_episode_count" to (episodesOf(t, "default") + episodesOf(t, "kodik")).map { it.seasonNumber to it.number }.distinct().size +
                (StubServer.state.addedEpisodes[t.id] ?: 0),
            "rating_score" to t.ratingScore, "popularity_score" to t.popularityScore, "content_kind" to t.contentKind,
            "badges" to groups.filter { it.badge }.flatMap { g ->
                entries(g).map { mapOf("category" to g.name, "category_slug" to g.slug, "name" to it.name, "slug" to it.slug) }
            },
            "filter_groups" to groups.map { g -> mapOf("name" to g.name, "slug" to g.slug, "entries" to entries(g).map { mapOf("name" to it.name, "slug" to it.slug) }) },
            "dubbings" to dubbingsJson(t),
            "cover_images" to listOf(mapOf("url" to media(t.poster))),
            "screenshot_images" to t.screenshots.map { mapOf("url" to media(it)) },
        )
    }

    fun episodeSummaryJson(e: Episode): Json = mapOf(
        "id" to e.id, "name" to e.name, "episode_number" to e.number, "sort_order" to e.seasonNumber * 1000 + e.number,
        "season_id" to e.seasonId, "season_name" to e.seasonName, "season_slug" to e.seasonSlug,
        "dubbing_name" to e.dub.name, "dubbing_slug" to e.dub.slug,
    )

    fun seasonsJson(title: TitleDef, episodes: List<Episode>): List<Json> = episodesDef.seasons.filter { it.title == title.slug }.map { s ->
        mapOf("id" to s.id, "name" to s.name, "slug" to s.slug, "season_number" to s.seasonNumber, "episode_ids" to episodes.filter { it.seasonId == s.id }.map { it.id })
    }

    /** Kodik seasons are known by number only, so the number is also the id. */
    fun kodikSeasonsJson(t: TitleDef): List<Json> = episodesOf(t, "kodik").groupBy { it.seasonNumber }.map { (n, eps) ->
        mapOf("id" to n, "name" to "Сезон $n", "slug" to "season-$n", "season_number" to n, "episode_ids" to eps.map { it.id })
    }

    fun sourcesJson(t: TitleDef): Json {
        val local = episodesOf(t, "default")
        val kodik = episodesOf(t, "kodik")
        val sources = buildList {
            add(mapOf("id" to "default", "name" to "Hanakori", "description" to "Серии сайта", "is_available" to local.isNotEmpty(),
                "dubbings" to dubbingsJson(t), "seasons" to seasonsJson(t, local), "has_kodik" to false))
            if (kodik.isNotEmpty()) add(mapOf("id" to "kodik", "name" to "Kodik", "description" to "Внешний плеер", "is_available" to true,
                "dubbings" to dubbingsJson(t, "kodik"), "seasons" to kodikSeasonsJson(t), "has_kodik" to true))
        }
        return mapOf("sources" to sources, "default_source_id" to if (local.isEmpty() && kodik.isNotEmpty()) "kodik" else "default",
            "has_local_episodes" to local.isNotEmpty(), "has_kodik" to kodik.isNotEmpty())
    }

    /** Episodes of one source, narrowed to a season number and a dubbing (by name or slug) when given. */
    fun sourceEpisodesJson(t: TitleDef, source: String, season: Int?, dub: String?): Json {
        val all = episodesOf(t, source)
        val picked = all.filter { e ->
            (season == null || e.seasonNumber == season) && (dub.isNullOrBlank() || e.dub.name.equals(dub, true) || e.dub.slug.equals(dub, true))
        }
        return mapOf("episodes" to picked.map { episodeSummaryJson(it) }, "seasons" to if (source == "kodik") kodikSeasonsJson(t) else seasonsJson(t, picked))
    }

    fun kodikSeasonDubbingsJson(t: TitleDef, season: Int): Json = mapOf("season_number" to season, "dubbings" to
        episodesOf(t, "kodik").filter { it.seasonNumber == season }.groupBy { it.dub }.entries.mapIndexed { i, (d, eps) ->
            mapOf("id" to d.id, "name" to d.name, "slug" to d.slug, "episode_count" to eps.size, "is_default" to (i == 0))
        })

    fun matrixJson(t: TitleDef): List<Json> = episodesOf(t, "default").groupBy { it.seasonId }.map { (seasonId, eps) ->
        mapOf("season_id" to seasonId, "season_name" to eps.first().seasonName, "season_number" to eps.first().seasonNumber,
            "dubbings" to eps.groupBy { it.dub }.map { (d, list) ->
                mapOf("dubbing_id" to d.id, "dubbing_name" to d.name, "dubbing_slug" to d.slug, "episode_count" to list.size)
            })
    }

    /** Playback URLs: local episodes on the portal, kodik ones on the kodik host or through the portal's proxy. */
    fun qualitiesJson(e: Episode, kodikProxy: Boolean): List<Json> = e.qualities.map { h ->
        val url = when {
            e.source != "kodik" -> "${StubServer.BASE_URL}media/video/${e.id}/$h.mp4"
            kodikProxy -> "${StubServer.BASE_URL}videos/kodik-proxy/${e.id}/$h.mp4"
            else -> "https://streaming.example/kodik/${e.id}/$h.mp4"
        }
        mapOf("quality" to "${h}p", "height" to h, "content_type" to "video/mp4", "playback_url" to url)
    }
}
