package com.example.hanakori

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.hanakori.data.TitleSummary
import hanakori.stub.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view model against the stub backend: the catalogue, its cache and errors; session cookies and CSRF. */
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    @get:Rule val stub = StubBackendRule()

    private fun model() = HanakoriViewModel(ApplicationProvider.getApplicationContext<Application>())

    private fun HanakoriViewModel.titles() = (catalogState as? AsyncState.Data)?.value?.titles

    /** Runs the main looper (its clock moving with real time) until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The web sign-in as the app goes through it: start URL, the provider's redirect, the claim. */
    private fun signIn(vm: HanakoriViewModel) {
        var result: String? = null
        vm.completeExternalAuth(StubServer.webSignInRedirect(vm.createMobileAuthStartUrl()), { result = "ok" }) { result = it }
        until("sign-in") { result != null }
        assertEquals("ok", result)
    }

    @Test
    fun catalogueArrivesIsCachedAndSearchesByName() {
        val vm = model()
        until("catalogue") { vm.titles() != null }
        val all = vm.titles()!!
        // snake_case content_kind and poster_url land in their properties
        assertTrue(all.size == 5 && all.all { it.contentKind == "donghua" && it.posterUrl.endsWith(".png") })
        val sent = StubServer.requests("mobile/catalog").size
        RefreshCatalogAction(vm)()
        until("refresh") { !vm.catalogRefreshing }
        vm.updateQuery("ого")
        until("search") { vm.titles() != all }
        val found = vm.titles()!!
        assertEquals(all.filter { "ого" in it.name }, found)
        assertTrue(found.size in 2 until all.size)
        // the refresh within three minutes was served from the cache: only the search went out
        assertEquals(sent + 1, StubServer.requests("mobile/catalog").size)
    }

    @Test
    fun failedRequestsBecomeReadableErrors() {
        StubServer.stop()
        val vm = model()
        until("catalogue error") { vm.catalogState is AsyncState.Error }
        assertEquals("Нет подключения к интернету. Проверьте сеть и попробуйте ещё раз.", (vm.catalogState as AsyncState.Error).message)
        StubServer.start()
        vm.loadTitle("net-takogo")
        until("title error") { vm.titleDetails["net-takogo"] is AsyncState.Error }
        assertEquals("not_found", (vm.titleDetails["net-takogo"] as AsyncState.Error).message)
    }

    @Test
    fun sessionCookiesAndCsrfTokenGoBackSurviveAndGoOnLogout() {
        val first = model()
        until("session") { first.viewerSession.csrfToken.isNotEmpty() }
        signIn(first)
        assertEquals("100500", first.viewerSession.user?.vkUserId)
        val startFavourites = setOf("nebesnyj-mech", "poezd-do-saturna")
        assertEquals(startFavourites, first.favoriteSlugs)

        val vm = model()
        until("restored session") { vm.viewerSession.authenticated }
        vm.toggleFavorite(TitleSummary(id = 2, slug = "nefritovaya-luna"))
        until("favourite") { StubServer.requests("2/favorite").isNotEmpty() }
        val post = StubServer.requests("2/favorite").single()
        val cookies = post.headers["cookie"].orEmpty().split("; ").associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(vm.viewerSession.csrfToken, post.headers["x-csrftoken"])
        assertEquals(vm.viewerSession.csrfToken, cookies["csrftoken"])
        until("favourite saved") { 2 in StubServer.favoriteTitleIds(cookies["sessionid"].orEmpty()) }

        var result: String? = null
        vm.logout({ result = "ok" }) { result = it }
        until("logout") { result != null }
        // the next POST carries neither cookies nor token; a sign-in one (TV pairing) goes through all the same
        vm.startTvAuthPairing()
        until("pairing started") { vm.tvAuthState is AsyncState.Data }
        vm.cancelTvAuthPairing()
        StubServer.requests("tv-auth/start").single().headers.let { assertNull(it["cookie"]); assertNull(it["x-csrftoken"]) }

        // a new session does not see the favourite the other one added
        vm.refreshSession()
        until("new token") { vm.viewerSession.csrfToken.isNotEmpty() }
        signIn(vm)
        assertEquals(startFavourites, vm.favoriteSlugs)
    }
}
