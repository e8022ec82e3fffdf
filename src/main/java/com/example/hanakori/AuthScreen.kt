/*
 * Builds the sign-in screen: a back button above one of two cards, chosen by
 * rememberIsTelevision(). The web card asks the model for a start URL and hands it to
 * openExternalUrl, showing an error line when that returns false. The pairing card starts pairing
 * on the model when it enters composition and cancels it when it leaves. It renders
 * model.tvAuthState as a loading, QR code or retry view, and calls onLogin once
 * model.viewerSession.authenticated turns true. The QR image is encoded on the device with ZXing
 * from the pairing URL and cached per URL.
 */
package com.example.hanakori

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.hanakori.ui.theme.ColorTokens
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * onLogin is passed only to the pairing card, so on the web branch nothing on this screen calls
 * it.
 */
@Composable
fun AuthScreen(
    model: HanakoriViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(onClick = onBack, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(16.dp))) {
            Text(stringResource(R.string.common_back))
        }
        // Only one card is composed at a time, so the pairing effects below run only when
        // rememberIsTelevision() is true.
        if (rememberIsTelevision()) TvPairingCard(model, onLogin) else WebSignInCard(model)
    }
}

/** Opens the web sign-in in a browser; false when no browser takes the link. */
internal fun startWebSignIn(context: Context, model: HanakoriViewModel): Boolean =
    openExternalUrl(context, model.createMobileAuthStartUrl())

@Composable
private fun WebSignInCard(model: HanakoriViewModel) {
    val context = LocalContext.current
    // Plain remember, so the flag resets whenever the card leaves composition; it is rewritten on
    // every click, so a later successful open hides an earlier error.
    var openFailed by remember { mutableStateOf(false) }
    SettingsCard {
        Text(stringResource(R.string.auth_web_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.auth_web_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The click stores the negation of startWebSignIn's result: false (no browser took the
        // link) turns the error text on.
        Button(
            onClick = { openFailed = !startWebSignIn(context, model) },
            modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
        ) {
            Text(stringResource(R.string.auth_open_vk))
        }
        Text(stringResource(R.string.auth_open_vk_hint), style = MaterialTheme.typography.bodySmall)
        if (openFailed) {
            Text(stringResource(R.string.auth_open_vk_error), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun TvPairingCard(model: HanakoriViewModel, onLogin: () -> Unit) {
    // Keyed on model: the first composition starts pairing, and leaving composition runs
    // cancelTvAuthPairing. If the model instance changes, the old pairing is cancelled before a
    // new one starts.
    DisposableEffect(model) {
        model.startTvAuthPairing()
        onDispose { model.cancelTvAuthPairing() }
    }
    val authenticated = model.viewerSession.authenticated
    // Re-runs each time authenticated changes and calls onLogin only on true. If the session is
    // already authenticated on first composition, onLogin fires at once.
    LaunchedEffect(authenticated) {
        if (authenticated) onLogin()
    }
    SettingsCard {
        Text(stringResource(R.string.auth_tv_title), style = MaterialTheme.typography.titleLarge)
        // Idle and Loading share one view, so the loading text appears from first composition
        // until a pairing result or error arrives.
        when (val state = model.tvAuthState) {
            AsyncState.Idle, AsyncState.Loading -> {
                Text(stringResource(R.string.auth_tv_loading))
                LoadingPane()
            }
            is AsyncState.Data -> {
                val url = state.value.pairingUrl
                // Keyed on the URL, so the QR encoding and bitmap building run only when the
                // pairing URL changes, not on every recomposition.
                val qr = remember(url) { qrImageBitmap(url) }
                Text(stringResource(R.string.auth_tv_scan_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.auth_tv_scan_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The white background with 10dp of padding keeps a light margin around the black
                // modules whatever the theme's surface colour; the URL doubles as the content
                // description.
                Image(
                    bitmap = qr,
                    contentDescription = url,
                    modifier = Modifier.size(240.dp).background(Color.White).padding(10.dp),
                )
                // The same URL is shown as text, so it can be typed by hand when the code cannot
                // be scanned.
                Text(url, color = ColorTokens.accent, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.auth_tv_waiting), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            is AsyncState.Error -> {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                // Retry calls startTvAuthPairing directly; the DisposableEffect is not re-run, so
                // the cancel on dispose still covers this new attempt.
                Button(
                    onClick = model::startTvAuthPairing,
                    modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp)),
                ) {
                    Text(stringResource(R.string.auth_tv_retry))
                }
            }
        }
    }
}

/**
 * Requests a 512 by 512 matrix and then sizes the bitmap from the matrix's own width and height,
 * so the pixel array always matches the returned matrix.
 */
private fun qrImageBitmap(text: String): ImageBitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
    val width = matrix.width
    // Row-major fill: index % width is x and index / width is y. With width 512, index 1025 maps
    // to x = 1, y = 2; a set bit becomes black, any other bit white.
    val pixels = IntArray(width * matrix.height) { index ->
        if (matrix[index % width, index / width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // The ARGB_8888 bitmap is wrapped as an ImageBitmap so Compose's Image can draw it.
    return Bitmap.createBitmap(pixels, width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
