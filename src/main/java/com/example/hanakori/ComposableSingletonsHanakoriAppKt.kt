package com.example.hanakori

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each value is a stateless lambda stored once at top level, so every composition reuses the same
 * instance. JvmName pins the JVM getter to the property's own name.
 */
@get:JvmName("lambda-383838884")
internal val `lambda-383838884`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.update_dialog_title))
    }

/**
 * The RowScope receiver matches Row-shaped content slots, such as a button's content.
 */
@get:JvmName("lambda-152822123")
internal val `lambda-152822123`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_dialog_download))
        }

@get:JvmName("lambda-1970895054")
internal val `lambda-1970895054`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.common_later))
        }

/**
 * stringResource resolves at composition, so the label follows locale changes.
 */
@get:JvmName("lambda-1934629770")
internal val `lambda-1934629770`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_download_downloading))
        }

@get:JvmName("lambda-1521711393")
internal val `lambda-1521711393`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.update_install))
        }

@get:JvmName("lambda2099189118")
internal val `lambda2099189118`: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.update_open_external))
            }

@get:JvmName("lambda1142577627")
internal val `lambda1142577627`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_close))
    }
