/*
 * Checks parseMobileAuthCallback against an expected nonce and request: a code on the app link is
 * claimed only when both match, and a bare token only on the hanakori scheme, still bound to both.
 */
package com.example.hanakori

import org.junit.Assert.assertEquals
import org.junit.Test

/** The sign-in completion link's checks (MobileAuthSecurity.kt), as completeExternalAuth calls them. */
class MobileAuthSecurityTest {
    private fun parse(link: String) = parseMobileAuthCallback(link, "n1", "r1")

    @Test
    fun callbackNeedsTheBoundNonceAndTakesBareTokensOnlyOnTheCustomScheme() {
        val query = "?mobile_code=c%2B1&mobile_nonce=n1&mobile_request=r1"
        assertEquals(MobileAuthClaim("c+1", "n1", "r1", false), parse(MOBILE_AUTH_APP_LINK + query))
        // Rejected: another nonce, a changed app link, a token on the app link, and empty expected
        // values.
        assertEquals(listOf(null, null, null, null), listOf(parse(MOBILE_AUTH_APP_LINK + query.replace("n1", "n2")),
            parse(MOBILE_AUTH_APP_LINK.replace("videoportal", "other") + query), parse("$MOBILE_AUTH_APP_LINK?mobile_token=t"),
            parseMobileAuthCallback(MOBILE_AUTH_APP_LINK + query, "", "")))
        assertEquals(MobileAuthClaim("t", "", "", true), parse("hanakori://auth/complete?mobile_token=t&mobile_nonce=n1&mobile_request=r1"))
        // An empty nonce never matches an empty expectation.
        assertEquals(listOf(null, null), listOf(parse("hanakori://auth/complete?mobile_token=t"),
            parseMobileAuthCallback("hanakori://auth/complete?mobile_token=t&mobile_nonce=&mobile_request=", "", "")))
    }
}
