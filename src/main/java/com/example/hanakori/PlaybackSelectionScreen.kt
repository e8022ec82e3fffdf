/*
 * Builds the screen where a title's source, season and dubbing are picked, then an episode to
 * watch. PlaybackSelectionScreen starts the title load, keeps the last loaded detail and sources,
 * and shows either the loading or error rows or PlaybackSelectionList. The list derives sources,
 * season options and dubbings from that data and remembers choices per slug and source in Compose
 * state. It reports each choice to the view model, while a set of LaunchedEffects keeps season,
 * dubbing and the "kodik" episode loads in step. Episodes are filtered and optionally reversed,
 * and television focus moves through FocusRequesters.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)

package com.example.hanakori

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.DubbingOption
import com.example.hanakori.data.EpisodeSummary
import com.example.hanakori.data.SeasonDubbingMatrixDubbing
import com.example.hanakori.data.SeasonDubbingMatrixEntry
import com.example.hanakori.data.TitleDetailResponse
import com.example.hanakori.data.TitlePlaybackContent
import com.example.hanakori.data.TitleSourcesResponse
import com.example.hanakori.data.VideoSource
import com.example.hanakori.data.visiblePlaybackContent
import com.example.hanakori.ui.theme.ColorTokens

@Composable
fun PlaybackSelectionScreen(slug: String, model: HanakoriViewModel, onBack: () -> Unit, onWatchEpisode: (Int) -> Unit) {
    // Keyed on slug, so loading starts again only when another title opens, not on recomposition.
    LaunchedEffect(slug) { model.loadTitle(slug) }
    val detailState = model.titleDetails[slug]
    val sourcesState = model.titleSources[slug]
    // The last loaded page stays on screen while a dubbing switch reloads it, so the choices made here survive.
    val detail = remember(slug) { mutableStateOf((detailState as? AsyncState.Data)?.value) }
    val sources = remember(slug) { mutableStateOf((sourcesState as? AsyncState.Data)?.value) }
    // Only Data states overwrite the kept values. Loading or Error from a reload leave the
    // previous page on screen.
    LaunchedEffect(detailState) { (detailState as? AsyncState.Data)?.let { detail.value = it.value } }
    LaunchedEffect(sourcesState) { (sourcesState as? AsyncState.Data)?.let { sources.value = it.value } }
    val isTelevision = rememberIsTelevision()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // This requester goes both to the back button's key handler and, through controlModifier, to
    // the first control shown in the list.
    val firstControlFocusRequester = remember { FocusRequester() }
    // Rebuilt only when the scope or list state changes, so the back button keeps one handler
    // across recompositions.
    val keyHandler = remember(coroutineScope, listState) {
        PlaybackSelectionKeyHandler(coroutineScope, listState, firstControlFocusRequester)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.playback_selection_title)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.onPreviewKeyEvent { keyHandler(it) },
                        content = DetailPlayerLambdas.playbackSelectionBackIcon,
                    )
                },
            )
        },
    ) { padding ->
        val data = detail.value
        // detail stays null until a first successful load, and until then titleErrorOrLoading
        // works from the raw state.
        if (data == null) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                titleErrorOrLoading(detailState, model, slug)
            }
        } else {
            PlaybackSelectionList(slug, data, sources.value, model, listState, firstControlFocusRequester, isTelevision, padding, onWatchEpisode)
        }
    }
}

@Composable
private fun PlaybackSelectionList(
    slug: String,
    data: TitleDetailResponse,
    sourcesResponse: TitleSourcesResponse?,
    model: HanakoriViewModel,
    listState: LazyListState,
    firstControlFocusRequester: FocusRequester,
    isTelevision: Boolean,
    padding: PaddingValues,
    onWatchEpisode: (Int) -> Unit,
) {
    val allSources = sourcesResponse?.sources.orEmpty()
    val visibleSources = resolveVisibleSources(allSources)
    // An empty id means nothing was chosen here yet. The choice survives configuration changes and
    // is kept per slug.
    var chosenSourceId by rememberSaveable(slug) { mutableStateOf("") }
    // An explicit choice wins only while it is still among the visible sources. Otherwise the
    // source is resolved from the stored preference and the server default, which itself falls
    // back to "default".
    val selectedSource = visibleSources.firstOrNull { it.id == chosenSourceId }
        ?: resolveInitialSource(allSources, model.preferredSourceId(slug), sourcesResponse?.defaultSourceId ?: "default")
    // sourceKey keys the per-source state below, and with no source at all it is "default".
    val sourceKey = selectedSource?.id ?: "default"
    val isKodikSourceSelected = sourceKey == "kodik"
    val unassignedSeasonName = stringResource(R.string.title_season_unassigned)
    val localContent = visiblePlaybackContent(data)
    // The "kodik" source drops the season/dubbing matrix and takes its seasons from the sources
    // response instead of from the title's own seasons.
    val matrix = if (isKodikSourceSelected) emptyList() else data.seasonDubbingMatrix
    val seasonOptions = if (isKodikSourceSelected) {
        kodikCatalogSeasons(sourcesResponse)
    } else {
        playbackSeasonOptions(data.seasons, localContent.episodes, unassignedSeasonName)
    }
    // A non-empty matrix replaces the season options with ones derived from its entries.
    val activeSeasonOptions = if (matrix.isNotEmpty()) matrixSeasonOptions(matrix, unassignedSeasonName) else seasonOptions
    // Season, resume flag and dubbing are remembered per slug and source, so switching source
    // starts them afresh.
    val selectedSeasonId = remember(slug, sourceKey) { mutableStateOf<Int?>(null) }
    val resumeSeasonApplied = remember(slug, sourceKey) { mutableStateOf(false) }
    val selectedDubbingSlug = remember(slug, sourceKey) {
        mutableStateOf(
            model.preferredDubbingSlug(slug, sourceKey).ifBlank {
                val source = selectedSource ?: VideoSource()
                getDefaultDubbingForSource(source, resolveAvailableDubbings(source, localContent.dubbings))?.slug.orEmpty()
            },
        )
    }
    // Kodik seasons carry their season number as id.
    val kodikSeasonNumber = if (isKodikSourceSelected) selectedSeasonId.value ?: 0 else 0
    // Season 0 is requested while "kodik" is not selected. Any state other than loaded data counts
    // as no dubbings.
    val kodikSeasonDubbings = (model.getKodikSeasonDubbingsState(slug, kodikSeasonNumber) as? AsyncState.Data)?.value.orEmpty()
    val availableDubbings = resolveAvailableDubbings(selectedSource ?: VideoSource(), localContent.dubbings, kodikSeasonDubbings)
    val kodikDubbingName = if (isKodikSourceSelected) {
        // The "kodik" episode request is keyed by the dubbing's name, which stays empty until the
        // chosen slug is among the available dubbings.
        availableDubbings.firstOrNull { it.slug == selectedDubbingSlug.value }?.name.orEmpty()
    } else {
        ""
    }
    val kodikEpisodesState = if (isKodikSourceSelected) {
        model.getTitleSourceEpisodesState(slug, "kodik", kodikSeasonNumber, kodikDubbingName)
    } else {
        null
    }
    val finalPlaybackContent = if (isKodikSourceSelected) {
        // Until the "kodik" episodes have loaded, the list is empty but the dubbings are still
        // shown.
        TitlePlaybackContent((kodikEpisodesState as? AsyncState.Data)?.value?.episodes.orEmpty(), availableDubbings)
    } else {
        localContent
    }
    // Progress is looked up by the response's slug, falling back to the route slug when that is
    // blank.
    val titleProgress = model.progressFor(data.title.slug.ifBlank { slug })
    val currentEpisodeId = resolvePlaybackResumeEpisodeId(titleProgress?.episodeId, data.viewer.resumeEpisodeId, finalPlaybackContent.episodes)

    // The season and resume flag go in as mutable state so syncPlaybackSeason can set them. The
    // effect runs again whenever the source, season options, matrix or episode list change.
    LaunchedEffect(sourceKey, activeSeasonOptions, matrix, finalPlaybackContent.episodes) {
        syncPlaybackSeason(
            isKodikSourceSelected, model, data, sourceKey, activeSeasonOptions, currentEpisodeId, matrix, seasonOptions,
            finalPlaybackContent, resumeSeasonApplied, selectedSeasonId,
        )
    }
    // Fetches the per-season dubbings again each time the "kodik" season changes.
    LaunchedEffect(isKodikSourceSelected, kodikSeasonNumber) {
        loadKodikSeasonDubbingsIfNeeded(isKodikSourceSelected, kodikSeasonNumber, model, data)
    }
    // Re-checks the chosen dubbing whenever the available list changes.
    LaunchedEffect(isKodikSourceSelected, availableDubbings) {
        syncKodikDubbingSelection(isKodikSourceSelected, availableDubbings, selectedDubbingSlug, model, data)
    }
    // A change of season or dubbing name starts a new "kodik" episode load.
    LaunchedEffect(isKodikSourceSelected, kodikSeasonNumber, kodikDubbingName) {
        loadKodikEpisodes(isKodikSourceSelected, kodikSeasonNumber, kodikDubbingName, model, data)
    }
    // Re-picks the matrix dubbing when the source, matrix or selected season changes.
    LaunchedEffect(sourceKey, matrix, selectedSeasonId.value) {
        selectMatrixDubbing(isKodikSourceSelected, matrix, model, data, sourceKey, selectedDubbingSlug, selectedSeasonId, finalPlaybackContent)
    }

    // Falls back to the first entry when none matches the selected season. It is null when the
    // matrix is empty, which is always the case for "kodik".
    val selectedEntry = matrix.firstOrNull { it.seasonId == selectedSeasonId.value } ?: matrix.firstOrNull()
    // The sort order is kept per slug, not per source, and survives configuration changes.
    var ascending by rememberSaveable(slug) { mutableStateOf(true) }
    // The season filter is dropped for "kodik", whose episodes are already fetched per season.
    val filteredEpisodes = filterPlaybackEpisodes(
        finalPlaybackContent.episodes,
        selectedSeasonId.value.takeIf { !isKodikSourceSelected },
        selectedDubbingSlug.value,
    )
    // Descending order is a reversed view of the same list, not a copy.
    val displayedEpisodes = if (ascending) filteredEpisodes else filteredEpisodes.asReversed()
    // One requester per episode id, rebuilt whenever the displayed list changes.
    val episodeFocusRequesters = remember(displayedEpisodes) { displayedEpisodes.associate { it.id to FocusRequester() } }
    val orderFocusRequester = remember { FocusRequester() }
    val showSources = shouldShowSourceSelector(allSources)
    val showSeasons = activeSeasonOptions.isNotEmpty()
    val showDubbings = selectedEntry != null || availableDubbings.isNotEmpty() || isKodikSourceSelected
    // The header and the order row come before the episodes, with each shown picker between them.
    val episodeListStartIndex = 2 + listOf(showSources, showSeasons, showDubbings).count { it }
    // firstControl is 0, 1 or 2 for the first shown picker, or 3 for the order button when no
    // picker is shown. For example, seasons and dubbings alone give a start index of 2 + 2 = 4 and
    // a firstControl of 1.
    val firstControl = listOf(showSources, showSeasons, showDubbings).indexOf(true).let { if (it < 0) 3 else it }
    // Only that one control carries the shared requester, so it is where focus lands from the back
    // button.
    val controlModifier = { control: Int -> if (control == firstControl) Modifier.focusRequester(firstControlFocusRequester) else Modifier }
    val pendingFocusEpisodeId = model.pendingWatchFocusEpisodeId
    // A pending id above 0 from the view model beats the resume episode. The effect reruns on that
    // id, the source, or the list turning empty or non-empty, not on every list change.
    LaunchedEffect(pendingFocusEpisodeId, sourceKey, displayedEpisodes.isNotEmpty()) {
        refocusEpisodeAfterScroll(
            focusEpisodeId = pendingFocusEpisodeId.takeIf { it > 0 } ?: currentEpisodeId,
            displayedEpisodes = displayedEpisodes,
            listState = listState,
            episodeListStartIndex = episodeListStartIndex,
            pendingFocusEpisodeId = pendingFocusEpisodeId,
            viewModel = model,
            isTelevision = isTelevision,
            episodeFocusRequesters = episodeFocusRequesters,
        )
    }
    // A matrix pick sets the season and the dubbing together and stores both with the view model
    // under the current source. The second argument is ignored.
    val onMatrixSelect: (Int, Int, String) -> Unit = { seasonId, _, dubbingSlug ->
        selectedSeasonId.value = seasonId
        model.selectTitleSeason(slug, seasonId, sourceKey)
        selectedDubbingSlug.value = dubbingSlug
        model.selectTitleDubbing(slug, dubbingSlug, sourceKey)
    }
    // Keys come from playbackEpisodeListKey, and the items fall back to their index when it gives
    // null.
    val episodeKey = EpisodeItemKey({ _, episode -> playbackEpisodeListKey(episode as EpisodeSummary) }, displayedEpisodes)

    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = padding) {
        item(key = "header") {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(data.title.name, style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.playback_selection_subtitle, displayedEpisodes.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (showSources) {
            item(key = "sources") {
                // Picking a source stores it here and in the view model. The new sourceKey then
                // recreates the per-source season and dubbing state.
                val sourceItem = SourceSelectorRowItem(visibleSources, controlModifier(0), selectedSource) { source ->
                    chosenSourceId = source.id
                    model.selectTitleSource(slug, source.id)
                }
                PickerRow(stringResource(R.string.title_source_title)) {
                    items(
                        count = visibleSources.size,
                        key = SourceSelectorRowKey({ _, source -> source.id }, visibleSources),
                        contentType = SourceSelectorRowContentType(visibleSources),
                    ) { index -> sourceItem(this, index) }
                }
            }
        }
        if (showSeasons) {
            item(key = "seasons") {
                // The fourth argument tells the picker whether more than one season exists.
                val seasonItem = PlaybackSeasonPickerItem(
                    activeSeasonOptions, controlModifier(1), selectedSeasonId.value, activeSeasonOptions.size > 1,
                ) { seasonId ->
                    selectedSeasonId.value = seasonId
                    model.selectTitleSeason(slug, seasonId, sourceKey)
                }
                PickerRow(stringResource(R.string.title_season_title)) {
                    items(
                        count = activeSeasonOptions.size,
                        key = PlaybackSeasonPickerKey({ _, season -> season.id }, activeSeasonOptions),
                        contentType = PlaybackSeasonPickerContentType(activeSeasonOptions),
                    ) { index -> seasonItem(this, index) }
                }
            }
        }
        if (showDubbings) {
            item(key = "dubbings") {
                // A matrix entry gives the matrix picker, an empty dubbing list gives the
                // unavailable note, and anything else gives the plain list. For "kodik",
                // showDubbings is forced true, so the note can show there.
                when {
                    selectedEntry != null -> {
                        val dubbings = selectedEntry.dubbings
                        // The selected id comes from resolving the current season and dubbing slug
                        // in the matrix. When no selected entry is passed, onSelect falls back to
                        // the tapped entry.
                        val matrixItem = SeasonDubbingMatrixItem(
                            items = dubbings,
                            selectedDubbingId = resolveMatrixSeasonDubbing(matrix, selectedSeasonId.value, selectedDubbingSlug.value)?.dubbingId,
                            onSelect = { entry, selected, dubbing -> SeasonDubbingSelectAction(onMatrixSelect, selected ?: entry, dubbing).invoke() },
                            selectedEntry = selectedEntry,
                        )
                        // Here controlModifier goes on the whole row, while the other pickers pass
                        // it into their items.
                        PickerRow(stringResource(R.string.title_dubbing_title), controlModifier(2)) {
                            items(
                                count = dubbings.size,
                                key = SeasonDubbingKeyOf({ (it as SeasonDubbingMatrixDubbing).dubbingId }, dubbings),
                                contentType = SeasonDubbingMatrixContentType(SeasonDubbingNullContentType, dubbings),
                            ) { index -> matrixItem(this, index) }
                        }
                    }
                    availableDubbings.isEmpty() -> Text(
                        stringResource(R.string.playback_selection_dubbing_unavailable),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> {
                        val dubbingItem = PlaybackDubbingPickerItem(
                            availableDubbings,
                            controlModifier(2),
                            availableDubbings.firstOrNull { it.slug == selectedDubbingSlug.value },
                            availableDubbings.size > 1,
                        ) { dubbing ->
                            selectedDubbingSlug.value = dubbing.slug
                            model.selectTitleDubbing(slug, dubbing.slug, sourceKey)
                        }
                        // This row gives no keys, so its items are keyed by index.
                        PickerRow(stringResource(R.string.title_dubbing_title)) {
                            items(availableDubbings.size) { index -> dubbingItem(this, index) }
                        }
                    }
                }
            }
        }
        item(key = "order") {
            val bringIntoViewRequester = remember { BringIntoViewRequester() }
            // Runs once, when the order row first enters composition.
            LaunchedEffect(Unit) { initialBringIntoView(bringIntoViewRequester) }
            Row(
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(bringIntoViewRequester).padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.playback_selection_choose_episode), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // orderFocusRequester also goes to each episode row. When no picker is shown, the
                // button carries the first-control requester too.
                TextButton(
                    onClick = { ascending = !ascending },
                    modifier = Modifier.focusRequester(orderFocusRequester).then(controlModifier(3)).tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) {
                    Icon(Icons.Rounded.SwapVert, contentDescription = stringResource(R.string.title_sort_order))
                    Text(stringResource(if (ascending) R.string.playback_selection_order_start else R.string.playback_selection_order_end))
                }
            }
        }
        when {
            // Loading and error rows occur only for "kodik". For any other source the state is
            // null, and the list falls through to the empty row or the episodes.
            kodikEpisodesState is AsyncState.Loading -> item(key = "episodes_loading", content = DetailPlayerLambdas.loadingItem)
            // Retry forces a fresh request for the same season and dubbing name.
            kodikEpisodesState is AsyncState.Error -> item(key = "episodes_error") {
                EmptyPane(
                    title = stringResource(R.string.title_load_error),
                    message = kodikEpisodesState.message,
                    onAction = { model.loadTitleSourceEpisodes(slug, "kodik", kodikSeasonNumber, kodikDubbingName, force = true) },
                ) { Text(stringResource(R.string.common_repeat)) }
            }
            displayedEpisodes.isEmpty() -> item(key = "empty", content = DetailPlayerLambdas.episodesEmptyItem)
            else -> items(
                count = displayedEpisodes.size,
                key = { index -> episodeKey(index) ?: index },
                contentType = EpisodeItemType(displayedEpisodes),
            ) { index ->
                PlaybackEpisodeListItem(
                    index = index,
                    displayedEpisodes = displayedEpisodes,
                    episodeFocusRequesters = episodeFocusRequesters,
                    viewModel = model,
                    currentEpisodeId = currentEpisodeId,
                    titleProgress = titleProgress,
                    isTelevision = isTelevision,
                    orderFocusRequester = orderFocusRequester,
                    onOpenEpisode = onWatchEpisode,
                )
            }
        }
    }
}

@Composable
private fun PickerRow(label: String, modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelLarge)
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * The current episode gets the lifted surface colour and the last card gets extra bottom padding.
 * The dubbing name, watched label and progress bar appear only when there is something to show.
 * The trailing button toggles watched separately from the card click.
 */
@Composable
internal fun PlaybackEpisodeCard(
    episode: EpisodeSummary,
    isCurrent: Boolean,
    isWatched: Boolean,
    progressFraction: Float,
    isLastItem: Boolean,
    modifier: Modifier,
    onOpen: () -> Unit,
    onToggleWatched: () -> Unit,
) {
    Card(
        onClick = onOpen,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = if (isLastItem) 24.dp else 4.dp)
            .tvFocusHighlight(RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(containerColor = if (isCurrent) ColorTokens.surfaceLiftHigh else ColorTokens.surfaceLift),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(episodeListLabel(episode), style = MaterialTheme.typography.titleSmall)
                if (episode.dubbingName.isNotBlank()) {
                    Text(episode.dubbingName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (isWatched) {
                    Text(stringResource(R.string.playback_selection_watched), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                // The bar is hidden at a fraction of 0 or below.
                if (progressFraction > 0f) {
                    LinearProgressIndicator(progress = { progressFraction }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                }
            }
            IconButton(onClick = onToggleWatched) {
                Icon(
                    if (isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = stringResource(if (isWatched) R.string.title_remove_from_watched else R.string.title_mark_watched),
                )
            }
        }
    }
}

/** Selects a dubbing only when the picker can change and the option is not already the selected one. */
internal class PlaybackDubbingOptionClick(
    private val expandable: Boolean,
    private val option: DubbingOption,
    private val selectedDubbing: DubbingOption?,
    private val onSelect: (DubbingOption) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Options are compared by id, so tapping the selected dubbing again does nothing. A null
        // selection lets every option through.
        if (expandable && option.id != selectedDubbing?.id) onSelect(option)
    }
}

/**
 * Binds one matrix dubbing to the selected entry, which it passes to onSelect as both the entry
 * and the selection.
 */
internal class SeasonDubbingMatrixPickerAction(
    private val onSelect: (SeasonDubbingMatrixEntry, SeasonDubbingMatrixEntry?, SeasonDubbingMatrixDubbing) -> Unit,
    private val selectedEntry: SeasonDubbingMatrixEntry,
    private val item: SeasonDubbingMatrixDubbing,
) : () -> Unit {
    override fun invoke() = onSelect(selectedEntry, selectedEntry, item)
}
