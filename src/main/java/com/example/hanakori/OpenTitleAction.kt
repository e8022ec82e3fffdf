/*
 * Click action for catalog cards that passes the title's slug to the open-title callback.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class OpenTitleAction(
    private val onOpenTitle: (String) -> Unit,
    private val title: TitleSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenTitle(title.slug)
    }
}
