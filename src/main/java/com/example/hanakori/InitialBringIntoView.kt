/*
 * Suspends while the requester's content is brought into view by its scrollable ancestors.
 */
package com.example.hanakori

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun initialBringIntoView(bringIntoViewRequester: BringIntoViewRequester) = bringIntoViewRequester.bringIntoView()
