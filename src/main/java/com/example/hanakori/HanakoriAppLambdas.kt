/*
 * Holds composable lambdas that each render one localized string resource as Text, for an update
 * dialog's title and its button labels. All except the title take a RowScope receiver, which fits
 * Material button content slots. Each lambda resolves its string during composition, so the text
 * follows the current configuration.
 */
package com.example.hanakori

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each value is a stateless lambda stored once at top level, so every composition reuses the same
 * instance.
 */
internal val updateDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.update_dialog_title))
    }

internal val updateDialogDownloadLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_dialog_download))
        }

/**
 * Reads a common string rather than an update-specific one, so editing that resource changes this
 * label too.
 */
internal val updateDialogLaterLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.common_later))
        }

internal val updateDownloadingLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_download_downloading))
        }

internal val updateInstallLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_install))
        }

internal val updateOpenExternalLabel: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.update_open_external))
            }

/**
 * Also backed by a common string, so the same caution about shared resources applies here.
 */
internal val updateCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_close))
    }
