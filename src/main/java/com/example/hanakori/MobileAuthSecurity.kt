package com.example.hanakori

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

const val MOBILE_AUTH_APP_LINK = "https://videoportal.example/videos/mobile-app/auth/complete"

fun parseMobileAuthCallback(
    uriString: String,
    expectedNonce: String,
    expectedRequestId: String,
): MobileAuthClaim? {
    // A malformed URI makes the URI constructor throw, and runCatching turns that into a null
    // result.
    val uri = runCatching { URI(uriString) }.getOrNull() ?: return null
    // For a duplicate name, associate keeps the last value; a pair without '=' maps to an empty
    // value.
    val params = uri.rawQuery.orEmpty()
        .split("&")
        .filter { it.isNotBlank() }
        .associate { pair ->
            val parts = pair.split("=", limit = 2)
            URLDecoder.decode(parts[0], StandardCharsets.UTF_8) to
                URLDecoder.decode(parts.getOrElse(1) { "" }, StandardCharsets.UTF_8)
        }

    val appLink = uri.scheme == "https" &&
        uri.host == "videoportal.example" &&
        uri.path == "/videos/mobile-app/auth/complete"
    val customScheme = uri.scheme == "hanakori" &&
        uri.host == "auth" &&
        (uri.path == "/complete" || uri.path.isNullOrEmpty())
    if (!appLink && !customScheme) return null

    // Once a non-blank code is present, this branch always returns, so a code with a wrong nonce
    // yields null instead of falling back to a token.
    params["mobile_code"]?.takeIf { it.isNotBlank() }?.let { code ->
        val nonce = params["mobile_nonce"].orEmpty()
        val requestId = params["mobile_request"].orEmpty()
        return if (
            expectedNonce.isNotBlank() &&
            expectedRequestId.isNotBlank() &&
            nonce == expectedNonce &&
            requestId == expectedRequestId
        ) {
            MobileAuthClaim(code, nonce, requestId, false)
        } else {
            null
        }
    }

    // A bare token is only accepted through the custom scheme, bound to the stored nonce and request id.
    if (!customScheme) return null
    if (expectedNonce.isBlank() || expectedRequestId.isBlank() ||
        params["mobile_nonce"] != expectedNonce || params["mobile_request"] != expectedRequestId
    ) return null
    return params["mobile_token"]
        ?.takeIf { it.isNotBlank() }
        ?.let { MobileAuthClaim(it, "", "", true) }
}
