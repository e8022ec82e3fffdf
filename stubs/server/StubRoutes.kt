// Stand-in for the app's backend, for tests and the start command: every route the app reaches
// (HanakoriApi, the sign-in and pairing pages, media), computed from stubs/data and the state.
package hanakori.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * Matches each request path, without its leading slash, against an ordered list of regex routes.
 * The first route whose pattern matches the whole path and whose method equals the request's (HEAD
 * counted as GET) runs as an extension of Call. Call holds the route's regex groups, the session
 * found by the sessionid cookie, and the Set-Cookie lines the reply will carry. Under videos/api/,
 * every POST except claim and TV pairing must repeat the csrftoken cookie in X-CSRFToken, and only
 * GET session hands out a new token. Handlers read and change the shared StubServer.state and
 * build replies from StubServer.catalog.
 */
class Call(val req: StubRequest, val groups: List<String>) {
    val state get() = StubServer.state
    val catalog get() = StubServer.catalog
    val session: StubSession? = req.cookies["sessionid"]?.let { state.sessions[it] }
    val cookies = mutableListOf<String>()
    var csrf: String = req.cookies["csrftoken"].orEmpty()
    val body: JsonObject by lazy { runCatching { JsonParser.parseString(req.bodyText).asJsonObject }.getOrElse { JsonObject() } }
    fun str(name: String): String = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    fun int(i: Int) = groups[i].toInt()

    /** A client without a CSRF token gets a fresh one, as cookie and in the session it is handed. */
    fun issueCsrf() {
        if (csrf.isNotBlank()) return
        csrf = StubServer.token(16)
        cookies += "csrftoken=$csrf; Path=/; Max-Age=31449600; Secure; SameSite=Lax"
    }
}

private class Route(val method: String, pattern: String, val handler: Call.() -> StubResponse) {
    val regex = Regex(pattern)
}

object StubRoutes {
    private const val API = "videos/api/mobile/"
    private val signInPaths = setOf("${API}session/claim", "${API}tv-auth/start", "${API}tv-auth/poll")
    private val hints = mapOf(
        "avatar" to mapOf("width" to 400, "height" to 400, "aspect" to "1:1", "label" to "400×400 px (квадрат)", "hint" to "Лучше квадратное фото. Минимум 200×200 px."),
        "cover" to mapOf("width" to 1200, "height" to 400, "aspect" to "3:1", "label" to "1200×400 px (широкая обложка)", "hint" to "Горизонтальное изображение 3:1. Минимум 900×300 px."),
    )

    private val routes = listOf(
        Route("GET", "${API}session") { json(200, sessionJson(session)) },
        Route("POST", "${API}session/claim") { claim() },
        Route("GET", "${API}app-update") { json(200, appUpdate()) },
        Route("GET", "${API}catalog") {
            val filters = req.query.filterKeys { it !in setOf("q", "sort", "kind", "light") }
            json(200, catalog.catalogJson(req.param("q"), req.param("sort"), req.param("kind"), req.param("light") == "true", filters))
        },
        Route("GET", "${API}titles/([^/]+)") { withTitle { json(200, detailJson(it, req.param("dub"))) } },
        Route("GET", "${API}titles/([^/]+)/page") { withTitle { json(200, mapOf("detail" to detailJson(it, req.param("dub")), "sources" to catalog.sourcesJson(it))) } },
        Route("GET", "${API}titles/([^/]+)/sources") { withTitle { json(200, catalog.sourcesJson(it)) } },
        Route("GET", "${API}titles/([^/]+)/sources/kodik/seasons/(\\d+)/dubbings") { withTitle { json(200, catalog.kodikSeasonDubbingsJson(it, int(1))) } },
        Route("GET", "${API}titles/([^/]+)/sources/(default|kodik)/episodes") {
            withTitle { json(200, catalog.sourceEpisodesJson(it, groups[1], req.param("season")?.toIntOrNull(), req.param("dub"))) }
        },
        Route("GET", "${API}episodes/(\\d+)") { episodeDetail() },
        Route("GET", "videos/watch/(\\d+)/sources") {
            val e = catalog.episode(int(0)) ?: return@Route notFound()
            json(200, streamJson(e, req.param("force") == "true", false))
        },
        Route("GET", "${API}favorites") {
            json(200, mapOf("authenticated" to (session != null), "titles" to session?.favorites.orEmpty()
                .mapNotNull { catalog.titleById(it) }.sortedBy { it.name }.map { catalog.summaryJson(it) }))
        },
        Route("POST", "${API}titles/(\\d+)/favorite") {
            val s = session ?: return@Route authRequired()
            val t = catalog.titleById(int(0)) ?: return@Route notFound()
            val liked = s.favorites.add(t.id) || !s.favorites.remove(t.id)
            json(200, mapOf("success" to true, "liked" to liked))
        },
        Route("POST", "${API}titles/(\\d+)/comments") { comment() },
        Route("POST", "${API}episodes/(\\d+)/progress") { progress() },
        Route("POST", "${API}episodes/(\\d+)/screenshots") { screenshot() },
        Route("POST", "${API}profile") { profileText() },
        Route("POST", "${API}profile/(avatar|cover)") { profileMedia(groups[0]) },
        Route("POST", "${API}tv-auth/start") { tvStart() },
        Route("POST", "${API}tv-auth/poll") { tvPoll() },
        Route("POST", "${API}logout") {
            session?.let { state.sessions.remove(it.id) }
            cookies += "sessionid=; Path=/; Max-Age=0; Secure; HttpOnly"
            json(200, mapOf("success" to true))
        },
        Route("POST", "${API}online/ping") {
            val visitor = str("visitor_id").trim()
            if (visitor.isEmpty()) return@Route json(400, mapOf("success" to false, "error" to "invalid_visitor"))
            val now = System.currentTimeMillis()
            state.pings += visitor to now
            json(200, mapOf("success" to true, "online" to state.pings.filter { now - it.second < 5 * 60_000 }.map { it.first }.distinct().size))
        },
        Route("POST", "${API}crash-reports") {
            if (str("exception_class").isBlank() && str("stack_trace").isBlank()) {
                return@Route json(400, mapOf("success" to false, "error" to "empty_report"))
            }
            state.crashReports += req.bodyText
            json(200, mapOf("success" to true))
        },
        Route("GET", "videos/mobile/auth/start") { signInPage() },
        Route("POST", "videos/mobile/auth/start") { signInPage() },
        Route("GET", "videos/mobile-app/auth/complete") {
            val link = "hanakori://auth/complete?${req.rawQuery}"
            html(200, "Вход выполнен", "<p>Вернитесь в приложение.</p><p><a href=\"${esc(link)}\">Открыть Hanakori</a></p>")
        },
        Route("GET", "videos/mobile/tv-auth/approve") { tvApprovePage() },
        Route("POST", "videos/mobile/tv-auth/approve") { tvApprovePage() },
        Route("GET", "(?:media/video|kodik|videos/kodik-proxy)/(\\d+)/(\\d+)\\.mp4") { video() },
        Route("GET", "media/sprites/(\\d+)\\.png") {
            // Every known episode gets the same sprite.png, so all previews look alike.
            if (catalog.episode(int(0)) == null) notFound() else file(File(catalog.mediaDir, "sprite.png"))
        },
        Route("GET", "media/uploads/([\\w.-]+)") {
            val (type, bytes) = state.uploads[groups[0]] ?: return@Route notFound()
            StubResponse(200, type, bytes)
        },
        Route("GET", "media/app/([\\w.-]+)") {
            val apk = state.appUpdateFile?.takeIf { it.isFile && it.name == groups[0] } ?: return@Route notFound()
            file(apk, "application/vnd.android.package-archive")
        },
        Route("GET", "media/([\\w.-]+)") { file(File(catalog.mediaDir, groups[0])) },
    )

    fun dispatch(req: StubRequest): StubResponse {
        val path = req.path.trimStart('/')
        val method = if (req.method == "HEAD") "GET" else req.method
        val matching = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        val (route, groups) = matching.firstOrNull { it.first.method == method }
            ?: return if (matching.isEmpty()) json(404, mapOf("error" to "not_found")) else json(405, mapOf("error" to "method_not_allowed"))
        val call = Call(req, groups)
        if (path.startsWith("videos/api/")) {
            // Double-submit check on every API POST but the sign-in ones (claim, TV pairing), which a
            // signed-out app (cookies cleared by logout) posts: X-CSRFToken must equal the csrftoken cookie.
            if (method == "POST" && path !in signInPaths && (call.csrf.isBlank() || req.header("x-csrftoken") != call.csrf)) {
                return json(403, mapOf("success" to false, "error" to "csrf_failed", "detail" to "CSRF token missing or incorrect."))
            }
            // The CSRF cookie comes only with a session (GET session, or one handed out at sign-in), which
            // carries its token: set by every reply, concurrent first requests would leave cookie and token apart.
            if (path == "${API}session") call.issueCsrf()
        }
        return route.handler(call).apply { call.cookies.forEach { header("Set-Cookie", it) } }
    }

    // ---- helpers ----

    private fun notFound() = json(404, mapOf("success" to false, "error" to "not_found"))
    private fun authRequired() = json(401, mapOf("success" to false, "error" to "auth_required"))
    private fun now() = Instant.now().toString()
    private fun Call.withTitle(block: (TitleDef) -> StubResponse) = catalog.title(groups[0])?.let(block) ?: notFound()

    private fun file(f: File, type: String? = null): StubResponse {
        if (!f.isFile) return notFound()
        val contentType = type ?: when (f.extension) {
            "png" -> "image/png"; "mp4" -> "video/mp4"; "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
        }
        return StubResponse(200, contentType, f.readBytes())
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun html(status: Int, title: String, body: String) = StubResponse(status, "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>"
            .toByteArray(Charsets.UTF_8))

    private fun Call.sessionJson(s: StubSession?): Json = mapOf(
        "authenticated" to (s != null), "csrf_token" to csrf, "user" to s?.user?.json(),
        "favorite_title_slugs" to s?.favorites.orEmpty().mapNotNull { catalog.titleById(it)?.slug },
        "progress" to s?.progress.orEmpty().mapNotNull { (id, p) -> catalog.episode(id)?.let { it to p } }
            .groupBy { it.first.title.slug }.map { (slug, list) ->
                val (e, p) = list.maxBy { it.second.updatedAt }
                mapOf("title_slug" to slug, "episode_id" to e.id, "episode_name" to e.name, "position_ms" to (p.seconds * 1000).toLong(),
                    "duration_ms" to catalog.videoDurationMs, "updated_at" to p.updatedAt)
            },
        "profile_media" to hints,
    )

    private fun Call.signIn(): StubSession = StubServer.newSession().also {
        issueCsrf()
        cookies += "sessionid=${it.id}; Path=/; Max-Age=1209600; Secure; HttpOnly; SameSite=Lax"
    }

    // ---- sign-in: the outside provider's page, the claim, TV pairing ----

    private fun Call.signInPage(): StubResponse {
        val params = req.query + if (req.method == "POST") parseForm(req.bodyText) else emptyMap()
        val flat = params.mapValues { it.value.last() }
        // Any POST, or a GET with confirm=1, goes straight to StubServer.webSignIn with the given
        // parameters. No password or account choice is asked, and the button always names
        // catalog.site.user.
        if (req.method == "POST" || flat["confirm"] == "1") {
            val location = StubServer.webSignIn(params) ?: return html(400, "Ошибка входа", "<p>Неверная ссылка входа.</p>")
            return StubResponse(302, "text/plain; charset=utf-8").header("Location", location)
        }
        if (listOf("app_redirect", "nonce", "request_id").any { flat[it].isNullOrBlank() }) {
            return html(400, "Ошибка входа", "<p>Неверная ссылка входа.</p>")
        }
        val hidden = flat.filterKeys { it != "confirm" }.entries.joinToString("") { (k, v) -> "<input type=\"hidden\" name=\"${esc(k)}\" value=\"${esc(v)}\">" }
        return html(200, "Вход в Hanakori", "<form method=\"post\" action=\"start\">$hidden<button type=\"submit\">Войти как ${esc(catalog.site.user.nickname)}</button></form>")
    }

    private fun Call.claim(): StubResponse {
        val code = str("claim_token").ifBlank { str("code") }
        val entry = state.signInCodes[code]
        val valid = entry != null && !entry.used && System.currentTimeMillis() - entry.createdAt < 10 * 60_000 &&
            entry.nonce == str("client_nonce") && entry.requestId == str("request_id") &&
            (entry.deviceId.isBlank() || entry.deviceId == str("device_id"))
        if (!valid) return json(403, mapOf("authenticated" to false, "error" to "invalid_code"))
        entry.used = true
        return json(200, sessionJson(signIn()))
    }

    private fun Call.tvStart(): StubResponse {
        val (deviceId, nonce, requestId) = listOf("device_id", "nonce", "request_id").map { str(it) }
        if (listOf(deviceId, nonce, requestId).any { it.isBlank() }) return json(400, mapOf("status" to "error", "error" to "invalid_request"))
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[StubServer.token(1).toInt(16) % 32] }.joinToString("")
        val p = Pairing(StubServer.token(), code, deviceId, nonce, requestId, System.currentTimeMillis())
        state.pairings += p
        return json(200, mapOf("status" to "pending", "pairing_url" to "${StubServer.BASE_URL}videos/mobile/tv-auth/approve?code=$code",
            "poll_token" to p.pollToken, "poll_interval" to 2))
    }

    private fun Call.tvPoll(): StubResponse {
        val p = state.pairings.firstOrNull { it.pollToken == str("poll_token") } ?: return json(404, mapOf("status" to "error", "error" to "invalid_token"))
        if (p.deviceId != str("device_id") || p.nonce != str("nonce") || p.requestId != str("request_id")) {
            return json(403, mapOf("status" to "error", "error" to "invalid_pairing"))
        }
        if (System.currentTimeMillis() - p.createdAt > 10 * 60_000) p.expired = true
        if (p.expired && !p.approved) return json(200, mapOf("status" to "expired"))
        if (!p.approved) return json(200, mapOf("status" to "pending"))
        state.pairings.remove(p) // one use: the session is handed out once
        return json(200, mapOf("status" to "approved", "session" to sessionJson(signIn())))
    }

    private fun Call.tvApprovePage(): StubResponse {
        val code = (req.param("code") ?: parseForm(req.bodyText)["code"]?.lastOrNull()).orEmpty().uppercase()
        val p = state.pairings.firstOrNull { it.userCode == code && !it.expired }
            ?: return html(404, "Код не найден", "<p>Код устарел или неверен.</p>")
        // Approval needs no signed-in session here: any POST, or confirm=1, for a code that has
        // not expired marks the pairing approved.
        if (req.method == "POST" || req.param("confirm") == "1") {
            p.approved = true
            return html(200, "Телевизор подключён", "<p>Можно вернуться к телевизору.</p>")
        }
        return html(200, "Подключить телевизор", "<p>Код: <b>${esc(code)}</b></p><form method=\"post\" action=\"approve\">" +
            "<input type=\"hidden\" name=\"code\" value=\"${esc(code)}\"><button type=\"submit\">Подключить как ${esc(catalog.site.user.nickname)}</button></form>")
    }

    // ---- titles and episodes ----

    private fun Call.detailJson(t: TitleDef, dub: String?): Json {
        val local = catalog.episodesOf(t, "default")
        val dubbings = catalog.dubbingsJson(t)
        val selected = dubbings.firstOrNull { it["slug"] == dub } ?: dubbings.firstOrNull()
        val episodes = local.filter { it.dub.id == selected?.get("id") }
        val latest = local.maxByOrNull { it.publishedAt }
        val resume = session?.progress.orEmpty().filter { catalog.episode(it.key)?.title?.id == t.id }.maxByOrNull { it.value.updatedAt }?.key ?: 0
        return mapOf(
            "title" to catalog.summaryJson(t), "description" to t.description, "dubbings" to dubbings, "selected_dubbing_id" to (selected?.get("id") ?: 0),
            "episodes" to episodes.map { catalog.episodeSummaryJson(it) }, "seasons" to catalog.seasonsJson(t, episodes),
            "season_dubbing_matrix" to catalog.matrixJson(t),
            "comments" to state.comments.filter { it.first == t.id }.map { it.second }.sortedByDescending { it["id"] as Int },
            "viewer" to mapOf("authenticated" to (session != null), "resume_episode_id" to resume),
            "latest_episode" to latest?.let { mapOf("episode_id" to it.id, "name" to it.name, "dubbing_name" to it.dub.name, "published_at" to it.publishedAt) },
            "playback_restricted" to t.playbackRestricted, "playback_restriction_message" to t.playbackRestrictionMessage,
        )
    }

    /** Counts the request; an episode still "processing" has no qualities until its count is reached. */
    private fun Call.streamJson(e: Episode, force: Boolean, kodikProxy: Boolean): Json {
        val count = (state.sourceRequests[e.id] ?: 0) + 1
        state.sourceRequests[e.id] = count
        val ready = count >= (state.processing[e.id] ?: 0)
        val at = if (force) Instant.now().also { state.streamRefreshedAt[e.id] = it } else state.streamRefreshedAt.getOrPut(e.id) { Instant.now() }
        return mapOf("stream_refreshed_at" to at.toString(),
            "stream_refreshed_label" to "Ссылки обновлены в " + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(at),
            "qualities" to if (ready) catalog.qualitiesJson(e, kodikProxy) else emptyList())
    }

    private fun Call.episodeDetail(): StubResponse {
        val e = catalog.episode(int(0)) ?: return notFound()
        if (e.title.playbackRestricted) return json(403, mapOf("error" to e.title.playbackRestrictionMessage))
        val stream = streamJson(e, req.param("force") == "true", e.source == "kodik" && req.param("kodik_proxy") == "1")
        val p = session?.progress?.get(e.id)
        return json(200, mapOf(
            "title" to catalog.summaryJson(e.title),
            "episode" to mapOf("id" to e.id, "name" to e.name, "description" to "", "episode_number" to e.number, "season_id" to e.seasonId,
                "dubbing_name" to e.dub.name, "dubbing_slug" to e.dub.slug, "preview_sprite_url" to catalog.media("sprites/${e.id}.png"),
                // media/sprite.png holds 5 frames of 160x90 in one row, one every 0.5 s of the 2 s video
                "preview_frame_width" to 160, "preview_frame_height" to 90, "preview_columns" to 5, "preview_interval_seconds" to 0.5) + stream,
            "episodes" to catalog.episodesOf(e.title, e.source).filter { it.dub == e.dub }.map { catalog.episodeSummaryJson(it) },
            "viewer" to mapOf("authenticated" to (session != null), "watched_seconds" to (p?.seconds ?: 0.0), "save_revision" to (p?.revision ?: 0)),
        ))
    }

    private fun Call.video(): StubResponse {
        val e = catalog.episode(int(0)) ?: return notFound()
        val height = int(1)
        if (height !in e.qualities) return notFound()
        if ("${e.id}:$height" in state.failedQualities) return json(503, mapOf("error" to "quality_unavailable"))
        // Every episode and every quality height it lists is served the same media/sample.mp4, so
        // switching quality changes no bytes.
        return file(File(catalog.mediaDir, "sample.mp4"))
    }

    // ---- viewer actions ----

    private fun Call.comment(): StubResponse {
        val s = session ?: return authRequired()
        val t = catalog.titleById(int(0)) ?: return notFound()
        val text = str("text").trim()
        if (text.isEmpty() || text.length > 1000) {
            return json(200, mapOf("success" to false, "error" to if (text.isEmpty()) "Комментарий пуст." else "Комментарий длиннее 1000 символов."))
        }
        val id = state.nextCommentId++
        val comment = mapOf("id" to id, "text" to text, "author_name" to s.user.nickname, "author_avatar" to s.user.avatar, "created_at" to now())
        state.comments.add(t.id to comment)
        return json(200, mapOf("success" to true, "comment" to comment))
    }

    private fun Call.progress(): StubResponse {
        val s = session ?: return authRequired()
        val e = catalog.episode(int(0)) ?: return notFound()
        val seconds = body.get("seconds")?.asDouble ?: -1.0
        val revision = body.get("revision")?.asInt ?: 0
        if (seconds.isNaN() || seconds < 0) return json(400, mapOf("success" to false, "error" to "invalid_seconds"))
        val current = s.progress[e.id]
        // Saves may arrive out of order: only a newer revision than the stored one counts.
        if (current != null && revision <= current.revision) return json(409, mapOf("success" to false, "error" to "stale_revision"))
        s.progress[e.id] = Progress(seconds, revision, now())
        return json(200, mapOf("success" to true))
    }

    private fun Call.screenshot(): StubResponse {
        session ?: return authRequired()
        val e = catalog.episode(int(0)) ?: return notFound()
        val data = str("image_data").substringAfter("base64,").trim()
        if (data.isEmpty()) return json(200, mapOf("success" to true, "queued" to true))
        val bytes = runCatching { Base64.getMimeDecoder().decode(data) }.getOrNull()
        val type = when {
            bytes == null || bytes.size < 4 -> null
            bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "png"
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
            else -> null
        } ?: return json(200, mapOf("success" to false, "error" to "Не удалось прочитать кадр."))
        val name = "shot-${e.id}-${++state.screenshotCount}.$type"
        state.uploads[name] = "image/${if (type == "jpg") "jpeg" else type}" to bytes!!
        return json(200, mapOf("success" to true, "queued" to false, "url" to "${StubServer.BASE_URL}media/uploads/$name"))
    }

    private fun Call.profileText(): StubResponse {
        val s = session ?: return authRequired()
        val nickname = body.get("nickname")?.asString?.trim()
        val bio = body.get("bio")?.asString?.trim()
        val error = when {
            nickname != null && nickname.length !in 2..32 -> "Никнейм должен быть от 2 до 32 символов."
            bio != null && bio.length > 300 -> "О себе — не больше 300 символов."
            else -> null
        }
        if (error != null) return json(200, mapOf("success" to false, "error" to error))
        nickname?.let { s.user.nickname = it }
        bio?.let { s.user.bio = it }
        return json(200, mapOf("success" to true, "nickname" to s.user.nickname, "bio" to s.user.bio, "user" to s.user.json()))
    }

    private fun Call.profileMedia(kind: String): StubResponse {
        val s = session ?: return authRequired()
        val parts = multipart(req)
        fun fail(error: String) = json(200, mapOf("success" to false, "error" to error, "recommended" to hints[kind]))
        if (kind == "cover" && parts["clear"]?.second?.toString(Charsets.UTF_8) == "1") {
            s.user.coverUrl = ""
        } else {
            val (type, bytes) = parts["image"] ?: return fail("Файл не получен.")
            if (!type.startsWith("image/") || bytes.isEmpty()) return fail("Нужна картинка.")
            if (bytes.size > 8 * 1024 * 1024) return fail("Файл больше 8 МБ.")
            val name = "$kind-${StubServer.token(6)}.${type.substringAfter('/').replace("jpeg", "jpg")}"
            state.uploads[name] = type to bytes
            val url = "${StubServer.BASE_URL}media/uploads/$name"
            if (kind == "avatar") s.user.avatar = url else s.user.coverUrl = url
        }
        return json(200, mapOf("success" to true, "avatar" to s.user.avatar, "cover_url" to s.user.coverUrl, "user" to s.user.json(), "recommended" to hints[kind]))
    }

    /** Parts of a multipart/form-data body by name: (content type, bytes). */
    private fun multipart(req: StubRequest): Map<String, Pair<String, ByteArray>> {
        val boundary = req.header("content-type").substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyMap()
        val text = String(req.body, Charsets.ISO_8859_1) // byte-preserving
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { raw ->
            val part = raw.removePrefix("\r\n").removeSuffix("\r\n")
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val type = Regex("(?im)^content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "text/plain"
            name to (type.lowercase() to part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun appUpdate(): Json {
        val f = StubServer.state.appUpdateFile?.takeIf { it.isFile } ?: return mapOf("available" to false)
        val u = StubServer.catalog.site.appUpdate
        return mapOf("available" to true, "force" to StubServer.state.appUpdateForce, "artifact_key" to u.artifactKey, "file_name" to f.name,
            "body" to u.body, "download_url" to "${StubServer.BASE_URL}media/app/${f.name}", "file_updated_at" to f.lastModified(), "file_size_bytes" to f.length())
    }
}
