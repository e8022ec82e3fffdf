package com.example.hanakori.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp's view of the cookie store; clear() forgets every cookie, as on logout.
 */
class HanakoriCookieJar(private val store: HanakoriCookieStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = store.addCookies(cookies)

    override fun loadForRequest(url: HttpUrl): List<Cookie> = store.cookiesFor(url)

    fun clear() = store.clearCookies()
}
