/*
 * An OkHttp interceptor that reads the token from the cookie store on each state-changing call, so
 * a token saved or a cookie received after startup counts on the next request.
 */
package com.example.hanakori.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * State-changing requests carry X-CSRFToken: the saved session token, else the csrftoken cookie.
 */
class CsrfTokenInterceptor(private val store: HanakoriCookieStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method !in setOf("POST", "PUT", "PATCH", "DELETE")) return chain.proceed(request)
        val token = store.csrfToken.ifBlank {
            store.cookiesFor(request.url).firstOrNull { it.name == "csrftoken" }?.value.orEmpty()
        }
        // With no token, the request goes out without the header rather than with an empty one.
        if (token.isBlank()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("X-CSRFToken", token).build())
    }
}
