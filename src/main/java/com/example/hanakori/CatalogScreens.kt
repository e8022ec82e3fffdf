/*
 * Builds the catalogue tab, its search dialog or sheet, a filter sheet, the favourites tab and
 * shared card and row pieces. CatalogScreen reads the catalogue state from HanakoriViewModel and
 * renders a lazy grid: a full-width header, then title cards or a single empty, error or loading
 * cell. It scrolls to the top whenever the request built from kind, query, sort and filters
 * changes. The filter sheet edits local drafts of filters and sort, moving between hub, sort and
 * category routes. It writes them to the model only through applyCatalogFilters when Apply is
 * pressed. Favourite marks reach the cards through LocalFavoriteSlugs, provided around the grid.
 */
package com.example.hanakori

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hanakori.data.CatalogResponse
import com.example.hanakori.data.FilterGroup
import com.example.hanakori.data.FilterOption
import com.example.hanakori.data.SelectedFilterChip
import com.example.hanakori.data.SortOption
import com.example.hanakori.data.TitleSummary
import com.example.hanakori.ui.theme.ColorTokens
import java.util.Locale

/** Favourite slugs the catalogue cards read for their favourite mark. */
internal val LocalFavoriteSlugs = compositionLocalOf<Set<String>> { emptySet() }

/**
 * Search and filter overlays are composed after the main column, and the filter sheet opens only
 * while catalogue data is present.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(model: HanakoriViewModel, onOpenTitle: (String) -> Unit) {
    val gridState = rememberLazyGridState()
    // Null whenever the state is not Data; the header then hides its results count and selected
    // chips.
    val catalog = (model.catalogState as? AsyncState.Data)?.value
    // Plain remember, so the open or closed state of both overlays does not survive activity
    // recreation, unlike lastRequestKey below.
    var showSearch by remember { mutableStateOf(false) }
    var showFilters by remember { mutableStateOf(false) }
    // Remembered per model so the top bar and the pull-to-refresh box share one action instance
    // across recompositions.
    val refresh = remember(model) { RefreshCatalogAction(model) }
    // Any change to content kind, query, sort or selected filters yields a different key, which
    // the effect below compares.
    val requestKey = buildCatalogRequestCacheKey(model.catalogContentKind, model.catalogQuery, model.catalogSort, model.selectedFilters)
    // Seeded with the current key, so the first composition never scrolls. Being saveable, a
    // restored screen with an unchanged request keeps its scroll position.
    var lastRequestKey by rememberSaveable { mutableStateOf(requestKey) }
    // Example: the user picks a new sort, the key differs from lastRequestKey, it is stored, and
    // the grid jumps to its first item. A relaunch with the same key does nothing.
    LaunchedEffect(requestKey) {
        if (requestKey != lastRequestKey) {
            lastRequestKey = requestKey
            scrollCatalogToTop(gridState)
        }
    }
    // CatalogGridCard reads this set as the default for its favorite parameter, so every card
    // below sees the model's current favourites.
    CompositionLocalProvider(LocalFavoriteSlugs provides model.favoriteSlugs) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenTopBar(title = HomeCatalogLambdas.appNameTitle, onRefresh = refresh)
            // weight(1f) gives the grid all height under the top bar; the spinner follows
            // model.catalogRefreshing, not catalogState.
            PullToRefreshBox(isRefreshing = model.catalogRefreshing, onRefresh = refresh, modifier = Modifier.weight(1f)) {
                // Adaptive columns of at least 140dp. Example: a 600dp-wide screen leaves 568dp
                // after padding, and (568 + 12) / (140 + 12) = 3.8, so it gets 3 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(140.dp),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A one-element list, so items emits exactly one full-span header cell whose
                    // key lambda yields "catalog-header-0".
                    val header = listOf<Any?>(model.catalogContentKind)
                    items(
                        count = header.size,
                        key = IndexedItemKey({ index, _ -> "catalog-header-$index" }, header),
                        span = ItemSpanProvider({ _, _ -> GridItemSpan(maxLineSpan) }, header),
                        contentType = ItemContentTypeNone(header),
                    ) {
                        // Opening filters calls hydrateCatalogFilters before the sheet flag is
                        // set, so the sheet first renders the catalogue's current filters while
                        // hydration is requested.
                        CatalogHeader(
                            model = model,
                            catalog = catalog,
                            onOpenSearch = { showSearch = true },
                            onOpenFilters = {
                                model.hydrateCatalogFilters()
                                showFilters = true
                            },
                            onOpenTitle = onOpenTitle,
                        )
                    }
                    // Data shows titles or one empty cell, Error shows one retry cell, and any
                    // other state (Idle, Loading) shows one loading cell; each single cell spans
                    // the full row.
                    when (val state = model.catalogState) {
                        is AsyncState.Data -> {
                            val titles = state.value.titles
                            // An empty result gets an explicit full-width empty cell rather than
                            // leaving the grid blank under the header.
                            if (titles.isEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }, content = HomeCatalogLambdas.catalogEmptyItem)
                            } else {
                                // Titles are keyed by slug; lazy grid keys must be unique, so each
                                // slug in one response must be distinct.
                                items(
                                    count = titles.size,
                                    key = ItemKeyFunction({ (it as TitleSummary).slug }, titles),
                                    contentType = ItemContentTypeFunction(NullContentTypeFunction, titles),
                                    itemContent = { index -> CatalogGridItemContent(titles, onOpenTitle)(this, index) },
                                )
                            }
                        }
                        is AsyncState.Error -> item(span = { GridItemSpan(maxLineSpan) }) {
                            // Retry re-requests with the current query and sort, asking for the
                            // loading state and a forced refresh.
                            EmptyPane(
                                title = stringResource(R.string.error_load_data),
                                message = state.message,
                                onAction = { model.refreshCatalog(model.catalogQuery, model.catalogSort, showLoading = true, forceRefresh = true) },
                            ) { Text(stringResource(R.string.common_repeat)) }
                        }
                        else -> item(span = { GridItemSpan(maxLineSpan) }) { LoadingPane() }
                    }
                }
            }
        }
    }
    if (showSearch) {
        CatalogSearch(model = model, onDismiss = { showSearch = false })
    }
    // If the state leaves Data while the sheet is open, the sheet disappears but showFilters stays
    // true, so it returns once data is back.
    if (showFilters && catalog != null) {
        CatalogFilterSheet(model = model, catalog = catalog, onDismiss = { showFilters = false })
    }
}

/**
 * The title slot takes weight 1, so the refresh button always stays at the end of the row.
 */
@Composable
private fun ScreenTopBar(title: @Composable () -> Unit, onRefresh: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // ProvideTextStyle applies titleLarge to any Text inside the title lambda, so callers
            // pass plain Text without a style.
            ProvideTextStyle(MaterialTheme.typography.titleLarge, title)
        }
        IconButton(onClick = onRefresh, modifier = Modifier.tvFocusHighlight(CircleShape), content = HomeCatalogLambdas.refreshIcon)
    }
}

/**
 * Stacks the kind chips, a search field that only opens search, the filter button with its count,
 * the selected-filter chips and a row of home titles.
 */
@Composable
private fun CatalogHeader(
    model: HanakoriViewModel,
    catalog: CatalogResponse?,
    onOpenSearch: () -> Unit,
    onOpenFilters: () -> Unit,
    onOpenTitle: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Donghua comes before anime, each kept only when its show flag is true; with both flags
        // false the chip row is empty.
        val kinds = listOfNotNull(
            ("donghua" to R.string.title_details_content_kind_donghua).takeIf { model.showDonghuaTab },
            ("anime" to R.string.title_details_content_kind_anime).takeIf { model.showAnimeTab },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when catalogContentKind equals its kind string exactly.
            kinds.forEach { (kind, labelRes) ->
                FilterChip(
                    selected = model.catalogContentKind == kind,
                    onClick = { model.selectContentKind(kind) },
                    label = { Text(stringResource(labelRes)) },
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
                )
            }
        }
        // Resolved here because stringResource is composable and cannot be called inside the
        // non-composable semantics block.
        val openSearchLabel = stringResource(R.string.common_open_search)
        // The Surface is a button showing the query, not an editable field; typing happens in
        // CatalogSearch.
        Surface(
            onClick = onOpenSearch,
            modifier = Modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(24.dp))
                .semantics { contentDescription = openSearchLabel },
            shape = RoundedCornerShape(24.dp),
            color = ColorTokens.surfaceLift,
            border = BorderStroke(1.dp, ColorTokens.cardBorder),
        ) {
            Row(modifier = Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Search, contentDescription = null)
                Box(modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 14.dp)) {
                    // isBlank treats a whitespace-only query as empty: the placeholder shows and
                    // no clear button appears.
                    if (model.catalogQuery.isBlank()) {
                        HomeCatalogLambdas.searchFieldPlaceholder()
                    } else {
                        Text(model.catalogQuery, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (model.catalogQuery.isNotBlank()) {
                    // Clearing writes an empty query straight to the model without opening the
                    // search overlay.
                    IconButton(onClick = { model.updateQuery("") }, content = HomeCatalogLambdas.searchFieldClearIcon)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sums selected values across all groups. Example: {genre: [a, b], studio: [c]} gives
            // 3, and the button shows the count label instead of the plain title.
            val activeCount = model.selectedFilters.values.sumOf { it.size }
            FilledTonalButton(onClick = onOpenFilters, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))) {
                Icon(Icons.Rounded.Tune, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(
                    if (activeCount > 0) stringResource(R.string.catalog_active_filters_count, activeCount) else stringResource(R.string.catalog_filters_title),
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            if (catalog != null) {
                Text(
                    stringResource(R.string.catalog_results_count, catalog.resultsCount),
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Chips come from the loaded CatalogResponse, not from model.selectedFilters, so they
        // follow the last loaded response.
        val chips = catalog?.selectedFilterChips.orEmpty()
        if (chips.isNotEmpty()) {
            val removeChip = remember(model) { RemoveFilterChipAction(model) }
            Text(stringResource(R.string.catalog_selected_filters_title), style = MaterialTheme.typography.labelLarge)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key joins category and value slugs, e.g. "genre:drama", so equal value slugs
                // in different categories still get distinct keys.
                items(
                    count = chips.size,
                    key = CatalogActiveFiltersStripKeyLambda({ (it as SelectedFilterChip).let { chip -> "${chip.categorySlug}:${chip.valueSlug}" } }, chips) as (Int) -> Any,
                    contentType = CatalogActiveFiltersStripContentTypeLambda({ CatalogActiveFiltersStripNullContentType(it as SelectedFilterChip) }, chips),
                ) { index -> CatalogActiveFiltersStripItem(this, chips[index], removeChip) }
            }
        }
        // Empty unless homeState holds Data, which hides the whole home section along with its
        // headings.
        val homeTitles = (model.homeState as? AsyncState.Data)?.value?.titles.orEmpty()
        if (homeTitles.isNotEmpty()) {
            // Remembered per onOpenTitle; it adapts the row's TitleSummary callback to the
            // slug-based navigation callback.
            val openHomeTitle: (TitleSummary) -> Unit = remember(onOpenTitle) { { title -> onOpenTitle(title.slug) } }
            Text(stringResource(R.string.home_hero_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.home_hero_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    count = homeTitles.size,
                    key = { index -> homeTitles[index].slug },
                    itemContent = { index -> HomeTitleItemContent(homeTitles, model, openHomeTitle)(this, index) },
                )
            }
        }
    }
}

/**
 * Edits a local draft. Only submit (button or IME search) writes the trimmed text to the model and
 * closes; cancel or dismiss drops the draft.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CatalogSearch(model: HanakoriViewModel, onDismiss: () -> Unit) {
    // Seeded from the current query each time the overlay enters composition, since the caller
    // removes it on close.
    var draft by remember { mutableStateOf(model.catalogQuery) }
    // Trimming means "  sky  " is stored as "sky", and an all-space draft becomes an empty query.
    val submit = {
        model.updateQuery(draft.trim())
        onDismiss()
    }
    // Null while the draft is empty, so no trailing icon shows; the icon clears only the draft,
    // not the model's query.
    val clearDraft: (@Composable () -> Unit)? = if (draft.isEmpty()) null else {
        { IconButton(onClick = { draft = "" }, content = HomeCatalogLambdas.clearQueryIcon) }
    }
    // Outside the television case the field sits in an AlertDialog; otherwise a fully expanded
    // bottom sheet carries explicit Cancel and Done buttons.
    if (!rememberIsTelevision()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = HomeCatalogLambdas.searchDialogTitle,
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    singleLine = true,
                    placeholder = HomeCatalogLambdas.searchDialogPlaceholder,
                    trailingIcon = clearDraft,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                )
            },
            confirmButton = { TextButton(onClick = submit, content = HomeCatalogLambdas.searchDialogSubmitLabel) },
            dismissButton = { TextButton(onClick = onDismiss, content = HomeCatalogLambdas.searchDialogCancelLabel) },
        )
    } else {
        // skipPartiallyExpanded opens the sheet straight to full height.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            dragHandle = HomeCatalogLambdas.tvSearchDragHandle,
        ) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        ProvideTextStyle(MaterialTheme.typography.titleMedium, HomeCatalogLambdas.tvSearchTitle)
                    }
                    IconButton(onClick = onDismiss, content = HomeCatalogLambdas.tvSearchCloseIcon)
                }
                // The IME search action runs the same submit as the Done button.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = HomeCatalogLambdas.tvSearchFieldLabel,
                    placeholder = { Text(stringResource(R.string.catalog_tv_search_hint)) },
                    trailingIcon = clearDraft,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                )
                Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)), content = HomeCatalogLambdas.tvSearchCancelLabel)
                    Button(onClick = submit, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)), content = HomeCatalogLambdas.tvSearchDoneLabel)
                }
            }
        }
    }
}

/**
 * Holds route, draft filters and draft sort in local state, so closing without Apply leaves the
 * model untouched. Re-opening re-seeds the drafts from the model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CatalogFilterSheet(model: HanakoriViewModel, catalog: CatalogResponse, onDismiss: () -> Unit) {
    var route by remember { mutableStateOf<CatalogFilterSheetRoute>(CatalogFilterSheetRoute.Hub) }
    // Lists are copied to sets for membership toggling; duplicates collapse, so ["a", "a"] becomes
    // {"a"}.
    var draftFilters by remember { mutableStateOf(model.selectedFilters.mapValues { it.value.toSet() }) }
    var draftSort by remember { mutableStateOf(model.catalogSort) }
    // Recomputed on each recomposition: groups with no values are dropped and sets turned back
    // into lists for Apply and the totals.
    val draftLists = draftFilters.filterValues { it.isNotEmpty() }.mapValues { it.value.toList() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = HomeCatalogLambdas.filterSheetDragHandle,
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Copied to a local val so the when below can smart-cast to Category, which the
            // delegated var route does not allow.
            val current = route
            // The back arrow appears only on sort and category routes and always returns to the
            // hub.
            if (current != CatalogFilterSheetRoute.Hub) {
                IconButton(onClick = { route = CatalogFilterSheetRoute.Hub }, content = HomeCatalogLambdas.filterBackIcon)
            }
            Text(
                text = when (current) {
                    CatalogFilterSheetRoute.Hub -> stringResource(R.string.catalog_filters_title)
                    CatalogFilterSheetRoute.Sort -> stringResource(R.string.catalog_sort_title)
                    is CatalogFilterSheetRoute.Category -> current.filter.name
                },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
            )
            // Reset clears every draft group and sets the sort draft to an empty string, but
            // nothing reaches the model until Apply.
            if (current == CatalogFilterSheetRoute.Hub) {
                TextButton(
                    onClick = {
                        draftFilters = emptyMap()
                        draftSort = ""
                    },
                    content = HomeCatalogLambdas.filterResetLabel,
                )
            }
            IconButton(onClick = onDismiss, content = HomeCatalogLambdas.filterSheetCloseIcon)
        }
        when (val current = route) {
            CatalogFilterSheetRoute.Hub -> {
                // The hub lists the groups returned by visibleFilterGroups for the catalogue's
                // filters and the current drafts.
                val groups = visibleFilterGroups(catalog.filters, draftLists)
                // weight(1f, fill = false) lets the list shrink to its content yet never take the
                // space the Apply button below needs.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // The first hub row opens sorting; with no swatch and a count of 0, it shows
                    // only its label and arrow.
                    item { CatalogFilterHubRow(stringResource(R.string.catalog_sort_title), null, 0) { route = CatalogFilterSheetRoute.Sort } }
                    // Each group row navigates to a Category route carrying that group.
                    items(
                        count = groups.size,
                        key = CatalogFilterHubKeyLambda({ (it as FilterGroup).slug }, groups) as (Int) -> Any,
                        contentType = CatalogFilterHubContentTypeLambda({ CatalogFilterHubNullContentType(it as FilterGroup) }, groups),
                    ) { index ->
                        CatalogFilterHubItem(this, groups[index], draftFilters) { route = CatalogFilterSheetRoute.Category(it) }
                    }
                }
            }
            // Choosing an option only sets draftSort; options are keyed by their value.
            CatalogFilterSheetRoute.Sort -> {
                val sortOptions = catalog.sortOptions
                val setDraftSort: (String) -> Unit = { draftSort = it }
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(
                        count = sortOptions.size,
                        key = FilterSortItemKey({ (it as SortOption).value }, sortOptions) as (Int) -> Any,
                        contentType = FilterSortItemContentType({ CatalogFilterSortNullContentType(it as SortOption) }, sortOptions),
                        itemContent = { index -> FilterSortItemContent(sortOptions, draftSort) { option -> CatalogFilterSortOptionSelect(setDraftSort, option)() }(this, index) },
                    )
                }
            }
            is CatalogFilterSheetRoute.Category -> {
                // The group is looked up again by slug in the current filters, so options
                // refreshed after hydration replace the copy captured in the route.
                val group = catalog.filters.firstOrNull { it.slug == current.filter.slug } ?: current.filter
                // Decides both the hint text and the toggle rule used below.
                val allowsMultiple = catalogFilterAllowsMultipleValues(group.type)
                val selected = draftFilters[group.slug].orEmpty()
                // Keyed on the group slug, so the option search resets when another category
                // opens.
                var optionQuery by remember(group.slug) { mutableStateOf("") }
                // The query is trimmed and matched case-insensitively: " dra " keeps "Drama". A
                // blank query keeps every option visibleFilterOptions returns.
                val options = visibleFilterOptions(group.options, selected, !catalogFiltersNeedHydration(catalog.filters))
                    .filter { optionQuery.isBlank() || it.name.contains(optionQuery.trim(), ignoreCase = true) }
                Text(
                    stringResource(if (allowsMultiple) R.string.catalog_filter_multi_hint else R.string.catalog_filter_single_hint),
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = optionQuery,
                    onValueChange = { optionQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    singleLine = true,
                    placeholder = HomeCatalogLambdas.filterOptionSearchPlaceholder,
                    leadingIcon = HomeCatalogLambdas.filterOptionSearchIcon,
                    trailingIcon = if (optionQuery.isEmpty()) null else {
                        { IconButton(onClick = { optionQuery = "" }, content = HomeCatalogLambdas.clearQueryIcon) }
                    },
                )
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    item {
                        // The "All" row is selected when the group has no draft values; clicking
                        // it removes the group from the drafts.
                        CatalogFilterOptionRow(stringResource(R.string.catalog_filters_all), null, null, selected.isEmpty(), true) {
                            draftFilters = draftFilters - group.slug
                        }
                    }
                    // Options are keyed by slug, so option slugs must be distinct within one
                    // group.
                    items(
                        count = options.size,
                        key = CatalogFilterCategoryKeyLambda({ (it as FilterOption).slug }, options) as (Int) -> Any,
                        contentType = CatalogFilterCategoryContentTypeLambda({ CatalogFilterCategoryNullContentType(it as FilterOption) }, options),
                    ) { index ->
                        CatalogFilterCategoryItem(this, options[index], draftFilters, group, allowsMultiple) { slug, multiple ->
                            val values = draftFilters[group.slug].orEmpty()
                            // With values {a}: clicking a gives {}, clicking b in a multi-value
                            // group gives {a, b}, and clicking b in a single-value group gives
                            // {b}.
                            val next = when {
                                slug in values -> values - slug
                                multiple -> values + slug
                                else -> setOf(slug)
                            }
                            // An empty result removes the group key, so draftFilters never holds
                            // an empty set and the counts stay exact.
                            draftFilters = if (next.isEmpty()) draftFilters - group.slug else draftFilters + (group.slug to next)
                        }
                    }
                }
            }
        }
        // The total comes from the non-empty draft lists and changes the Apply label when above
        // zero.
        val total = draftTotalSelectionCount(draftLists)
        // Apply sends the draft lists and sort to the model first, then closes the sheet.
        Button(
            onClick = {
                model.applyCatalogFilters(draftLists, draftSort)
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp).tvFocusHighlight(RoundedCornerShape(20.dp)),
        ) {
            Text(if (total > 0) stringResource(R.string.catalog_filters_apply_with_count, total) else stringResource(R.string.catalog_filters_apply))
        }
    }
}

/**
 * The list comes from model.favoriteTitles() on each recomposition. A refresh action and a header
 * sit above a grid, and the empty pane links back to the catalogue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(model: HanakoriViewModel, onOpenTitle: (String) -> Unit, onGoToCatalog: () -> Unit) {
    // Not remembered, so the list is rebuilt on each recomposition of this screen.
    val favorites = model.favoriteTitles()
    val refresh = remember(model) { RefreshFavoritesAction(model) }
    // Remembered per onOpenTitle; it maps a tapped TitleSummary to its slug for navigation.
    val openTitle: (TitleSummary) -> Unit = remember(onOpenTitle) { { title -> onOpenTitle(title.slug) } }
    Column(modifier = Modifier.fillMaxSize()) {
        ScreenTopBar(title = { Text(stringResource(R.string.favorites_title)) }, onRefresh = refresh)
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(48.dp)) { HomeCatalogLambdas.favoritesHeaderHeart() }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(stringResource(R.string.favorites_hero_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.favorites_hero_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stringResource(R.string.favorites_total, favorites.size), style = MaterialTheme.typography.labelLarge)
            }
        }
        PullToRefreshBox(isRefreshing = model.favoritesRefreshing, onRefresh = refresh, modifier = Modifier.weight(1f)) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With no favourites a single full-span pane appears whose action calls
                // onGoToCatalog.
                if (favorites.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        EmptyPane(
                            title = stringResource(R.string.favorites_empty_title),
                            message = stringResource(R.string.favorites_empty_message),
                            onAction = onGoToCatalog,
                            actionContent = HomeCatalogLambdas.favoritesEmptyCatalogLabel,
                        )
                    }
                } else {
                    // Items are keyed by slug and each spans one column.
                    items(
                        count = favorites.size,
                        key = FavoritesItemsKey({ (it as TitleSummary).slug }, favorites),
                        span = FavoritesItemsSpan({ GridItemSpan(1) }, favorites),
                        contentType = FavoritesItemsContentType({ FavoritesItemsNullContentType(it as TitleSummary) }, favorites),
                        itemContent = { index -> FavoritesGridItemContent(favorites, favorites, openTitle)(this, index) },
                    )
                }
            }
        }
    }
}

/** A poster card of the catalogue grid: poster, name, episode count, rating and a favourite mark. */
@Composable
internal fun CatalogGridCard(
    title: TitleSummary,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    favorite: Boolean = title.slug in LocalFavoriteSlugs.current,
) {
    // One shape serves the card and its focus highlight, so both outlines match.
    val shape = RoundedCornerShape(16.dp)
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().tvFocusHighlight(shape),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = ColorTokens.surfaceLift, contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(1.dp, ColorTokens.cardBorder),
    ) {
        Box {
            // The poster is cropped to 2:3; the background colour shows while loading or when no
            // image loads.
            AsyncImage(
                model = title.posterUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(ColorTokens.surfaceLiftHigh),
                contentScale = ContentScale.Crop,
            )
            // Defaults to membership in LocalFavoriteSlugs; PosterCard passes false to hide this
            // mark.
            if (favorite) {
                Icon(
                    Icons.Rounded.Favorite,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp),
                )
            }
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Text(title.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.ui_episode_count, title.episodeCount),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A rating of 0 or less is hidden. Locale.US keeps a dot separator on any device,
                // so 8.26 shows as "8.3", not "8,3".
                if (title.ratingScore > 0) {
                    Text(
                        stringResource(R.string.ui_episode_rating, String.format(Locale.US, "%.1f", title.ratingScore)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Fades a grid item in, a little later the further down the grid it stands. */
@Composable
internal fun AnimatedCatalogGridItem(index: Int, content: @Composable () -> Unit) {
    // Starts transparent and is remembered per item composition.
    val alpha = remember { Animatable(0f) }
    // Runs once per entry into composition, so an item scrolled back into view fades again. The
    // delay is 30ms times the index clamped to 0..8: index 5 waits 150ms, index 20 waits 240ms.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(durationMillis = 180, delayMillis = 30 * index.coerceIn(0, 8)))
    }
    // The alpha is read inside the graphicsLayer block, so animation frames update the layer
    // without recomposing content.
    Box(modifier = Modifier.graphicsLayer { this.alpha = alpha.value }) {
        content()
    }
}

/**
 * Adapts the slug-based callback of FavoritesTitleContent back to a TitleSummary callback; the
 * slug argument is ignored and the captured title is opened.
 */
@Composable
internal fun FavoriteGridItemBody(title: TitleSummary, onOpenTitle: (TitleSummary) -> Unit) {
    val onOpenSlug: (String) -> Unit = remember(title, onOpenTitle) { { _ -> onOpenTitle(title) } }
    FavoritesTitleContent(title, onOpenSlug)()
}

/** A poster card of a horizontal row, with a favourite toggle over it. */
@Composable
internal fun PosterCard(
    title: TitleSummary,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onOpen: () -> Unit,
) {
    // Fixed at 140dp, the same as the catalogue grid's minimum column width.
    Box(modifier = Modifier.width(140.dp)) {
        // favorite = false hides the card's own mark, so only the toggle button below shows a
        // heart.
        CatalogGridCard(title = title, onClick = onOpen, favorite = false)
        IconButton(onClick = onToggleFavorite, modifier = Modifier.align(Alignment.TopEnd)) {
            // Icon, description and tint switch together with isFavorite: filled and primary when
            // set, outlined and white otherwise.
            Icon(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = stringResource(if (isFavorite) R.string.ui_remove_from_favorites else R.string.ui_add_to_favorites),
                tint = if (isFavorite) MaterialTheme.colorScheme.primary else Color.White,
            )
        }
    }
}

/**
 * A function object holding the callback and title; calling it opens that title.
 */
internal class HomeTitleOpen(
    private val onOpenTitle: (TitleSummary) -> Unit,
    private val title: TitleSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenTitle(title)
    }
}

/**
 * A function object that toggles the held title's favourite state through the model.
 */
internal class HomeTitleFavoriteToggle(
    private val viewModel: HanakoriViewModel,
    private val title: TitleSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(title)
    }
}

/**
 * A function object that passes its held option to the sort callback.
 */
internal class SelectSortAction(
    private val onSelectSort: (SortOption) -> Unit,
    private val option: SortOption,
) : () -> Unit {
    override fun invoke() {
        onSelectSort(option)
    }
}

/**
 * A group missing from the drafts counts as 0.
 */
internal fun draftSelectionCount(draftFilters: Map<String, Set<String>>, groupSlug: String): Int =
    draftFilters[groupSlug]?.size ?: 0

/**
 * A missing group yields null, which == true turns into false.
 */
internal fun isDraftOptionSelected(draftFilters: Map<String, Set<String>>, groupSlug: String, optionSlug: String): Boolean =
    draftFilters[groupSlug]?.contains(optionSlug) == true

/**
 * Draws nothing for a null hex or any string parseColor rejects. Example: "#ff0000" draws a red
 * dot, while "abc" returns without drawing.
 */
@Composable
private fun HexSwatch(hex: String?) {
    val color = hex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: return
    Box(modifier = Modifier.padding(end = 10.dp).size(14.dp).background(color, CircleShape))
}

/** A row of the filter hub: a group's name, its draft selection count and an arrow. */
@Composable
internal fun CatalogFilterHubRow(label: String, trailingHex: String?, count: Int, onClick: () -> Unit) {
    // clickable sits before the padding, so the padded area is also clickable.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).tvFocusHighlight(RoundedCornerShape(12.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        HexSwatch(trailingHex)
        // The count is hidden at 0, so untouched groups show only the label and arrow.
        if (count > 0) {
            Text(
                count.toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
    }
}

/** A selectable option row: a radio button for single choice, a check box otherwise. */
@Composable
internal fun CatalogFilterOptionRow(
    label: String,
    swatchHex: String?,
    count: Int?,
    selected: Boolean,
    singleChoice: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is one selectable element with a radio or checkbox role, so it reads as a
    // single item for accessibility.
    Row(
        modifier = Modifier.fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = if (singleChoice) Role.RadioButton else Role.Checkbox)
            .tvFocusHighlight(RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The controls get null click handlers, so taps go only to the row's selectable modifier.
        if (singleChoice) RadioButton(selected = selected, onClick = null) else Checkbox(checked = selected, onCheckedChange = null)
        // A fixed 12dp gap between the control and the swatch or label.
        Box(modifier = Modifier.size(12.dp))
        HexSwatch(swatchHex)
        Text(label, modifier = Modifier.weight(1f).padding(vertical = 10.dp), style = MaterialTheme.typography.bodyLarge)
        // The count shows only when present and positive.
        if (count != null && count > 0) {
            Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A small chip; a selected one carries a close mark, as its click removes it. */
@Composable
internal fun CompactCatalogChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The chip's click is the caller's onClick; a trailing close icon appears only when the chip
    // is selected.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, maxLines = 1) },
        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(8.dp)),
        trailingIcon = if (selected) {
            { Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(16.dp)) }
        } else {
            null
        },
    )
}
