/*
 * Draws one catalog card for a title. The click handler is remembered and keyed on both the
 * callback and the title, so recomposition reuses it until either one changes.
 */
package com.example.hanakori

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hanakori.data.TitleSummary

internal class CatalogTitleContent(
    private val title: TitleSummary,
    private val onOpenTitle: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CatalogGridCard(
            title = title,
            onClick = remember(onOpenTitle, title) { OpenTitleAction(onOpenTitle, title) },
        )
    }
}
