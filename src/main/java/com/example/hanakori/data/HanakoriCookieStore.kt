package com.example.hanakori.data

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Cookies and the CSRF token, kept in the app's private preferences so a session survives a
 * restart. save and clear act on the CSRF token; the cookies are cleared through the jar.
 */
class HanakoriCookieStore(private val prefs: SharedPreferences) {
    private val cookies: MutableList<Cookie> = prefs.getStringSet(COOKIES_KEY, emptySet()).orEmpty()
        .mapNotNull { line ->
            val (domain, text) = line.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            runCatching { Cookie.parse("https://$domain/".toHttpUrl(), text) }.getOrNull()
        }
        .toMutableList()

    val csrfToken: String get() = prefs.getString(CSRF_TOKEN_KEY, "").orEmpty()

    fun saveCsrfToken(token: String) {
        prefs.edit().putString(CSRF_TOKEN_KEY, token).apply()
    }

    fun clearCsrfToken() {
        prefs.edit().remove(CSRF_TOKEN_KEY).apply()
    }

    @Synchronized
    fun cookiesFor(url: HttpUrl): List<Cookie> {
        // Expired cookies are dropped here rather than sent.
        if (cookies.removeAll { it.expiresAt < System.currentTimeMillis() }) persist()
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun addCookies(received: List<Cookie>) {
        // A new cookie replaces the stored one with the same name, domain and path.
        received.forEach { cookie ->
            cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            cookies += cookie
        }
        persist()
    }

    @Synchronized
    fun clearCookies() {
        cookies.clear()
        persist()
    }

    private fun persist() {
        prefs.edit().putStringSet(COOKIES_KEY, cookies.map { "${it.domain}\t$it" }.toSet()).apply()
    }

    private companion object {
        const val COOKIES_KEY = "cookies"
        const val CSRF_TOKEN_KEY = "csrf_token"
    }
}
