// Stand-in for the app's backend, for tests and the start command: lifecycle, in-memory state,
// what tests may read (requests, pings, crash reports) and tweak (pairing approval, app update,
// failing qualities, processing episodes).
package hanakori.stub

import com.google.gson.GsonBuilder
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/** A request as the server received it; query keeps every value of repeated keys. */
data class RecordedRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: String,
)

class UserState(var vkUserId: String, var nickname: String, var avatar: String, var coverUrl: String, var bio: String) {
    fun json(): Json = mapOf("vk_user_id" to vkUserId, "nickname" to nickname, "avatar" to avatar, "cover_url" to coverUrl, "bio" to bio)
}

class Progress(var seconds: Double, var revision: Int, var updatedAt: String)

/** A signed-in session; each sign-in starts from its own copy of the data user. */
class StubSession(val id: String, val user: UserState, val favorites: MutableSet<Int>, val progress: MutableMap<Int, Progress> = mutableMapOf())

class SignInCode(val code: String, val nonce: String, val requestId: String, val deviceId: String, val createdAt: Long, var used: Boolean = false)

class Pairing(val pollToken: String, val userCode: String, val deviceId: String, val nonce: String, val requestId: String,
              val createdAt: Long, var approved: Boolean = false, var expired: Boolean = false)

class StubState(catalog: StubCatalog) {
    val sessions = mutableMapOf<String, StubSession>()
    val signInCodes = mutableMapOf<String, SignInCode>()
    val pairings = mutableListOf<Pairing>()
    /** (title id, comment JSON) */
    val comments: MutableList<Pair<Int, Json>> = catalog.site.comments.map { c ->
        c.titleId to mapOf("id" to c.id, "text" to c.text, "author_name" to c.authorName, "author_avatar" to c.authorAvatar, "created_at" to c.createdAt)
    }.toMutableList()
    var nextCommentId = (catalog.site.comments.maxOfOrNull { it.id } ?: 0) + 1
    val pings = mutableListOf<Pair<String, Long>>()
    val crashReports = mutableListOf<String>()
    val uploads = mutableMapOf<String, Pair<String, ByteArray>>()
    var screenshotCount = 0
    val sourceRequests = mutableMapOf<Int, Int>()
    val processing = catalog.episodes.filter { it.processingRequests > 0 }.associate { it.id to it.processingRequests }.toMutableMap()
    val failedQualities = mutableSetOf<String>()
    val streamRefreshedAt = mutableMapOf<Int, java.time.Instant>()
    var appUpdateFile: File? = File(catalog.mediaDir, catalog.site.appUpdate.file).takeIf { it.isFile }
    var appUpdateForce = catalog.site.appUpdate.force
    /** Episodes added by [StubServer.addEpisodes], by title id. */
    val addedEpisodes = mutableMapOf<Int, Int>()
}

object StubServer {
    const val BASE_URL = "https://anime-portal.example/"
    private val random = SecureRandom()
    internal val gson = GsonBuilder().disableHtmlEscaping().create()
    private const val RUNNING_KEY = "hanakori.stub.running"
    private val closer = Runnable { stop() }
    private var http: StubHttpServer? = null
    internal lateinit var catalog: StubCatalog
    internal lateinit var state: StubState
    private val recorded = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Starts the server once per JVM (later calls return at once). System properties:
     * hanakori.stub.keystore (default target/stub-tls/stub-keystore.p12), hanakori.stub.dir (the
     * stubs folder, default "stubs" under the working directory), hanakori.stub.port (default 443).
     */
    @Synchronized
    fun start(): StubServer {
        if (http != null) return this
        // Each Robolectric sandbox loads its own copy of this object: one started by another class
        // loader holds the port, so it is closed first (JVM-wide handle in the system properties).
        (System.getProperties()[RUNNING_KEY] as? Runnable)?.run()
        val dir = File(System.getProperty("hanakori.stub.dir", "stubs"))
        catalog = StubCatalog(dir)
        state = StubState(catalog)
        http = StubHttpServer(
            System.getProperty("hanakori.stub.keystore", "target/stub-tls/stub-keystore.p12"),
            System.getProperty("hanakori.stub.port", "443").toInt(),
        ) { request -> handle(request) }
        System.getProperties()[RUNNING_KEY] = closer
        return this
    }

    @Synchronized
    fun stop() {
        http?.close()
        http = null
        System.getProperties().remove(RUNNING_KEY, closer)
    }

    /** Forgets all state (sessions, favourites, comments, progress, uploads, pings, reports, requests, tweaks); starts the server if needed. */
    @Synchronized
    fun reset() {
        start()
        state = StubState(catalog)
        recorded.clear()
    }

    // ---- inspection ----

    val requests: List<RecordedRequest> get() = recorded.toList()
    fun requests(pathPart: String): List<RecordedRequest> = recorded.filter { pathPart in it.path }
    /** Waits (real time) until a request whose path holds [pathPart] has arrived; null on timeout. */
    fun awaitRequest(pathPart: String, timeoutMs: Long = 10_000): RecordedRequest? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            recorded.firstOrNull { pathPart in it.path }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
    val pingCount: Int @Synchronized get() = state.pings.size
    val pingVisitorIds: List<String> @Synchronized get() = state.pings.map { it.first }
    /** Crash reports as the JSON text the app sent. */
    val crashReports: List<String> @Synchronized get() = state.crashReports.toList()
    val sessionIds: List<String> @Synchronized get() = state.sessions.keys.toList()
    @Synchronized fun favoriteTitleIds(sessionId: String): Set<Int> = state.sessions[sessionId]?.favorites?.toSet().orEmpty()
    @Synchronized fun pendingPairingCodes(): List<String> = state.pairings.filter { !it.approved && !it.expired }.map { it.userCode }

    // ---- tweaks ----

    /** Approves the pairing with this user code (the one in the pairing URL), or the latest pending one. */
    @Synchronized
    fun approvePairing(code: String? = null): Boolean {
        val p = state.pairings.lastOrNull { (code == null || it.userCode == code) && !it.expired && !it.approved } ?: return false
        p.approved = true
        return true
    }

    @Synchronized
    fun expirePairings() = state.pairings.forEach { it.expired = true }

    /** The APK offered as update (null: no update), and whether it is forced. */
    @Synchronized
    fun setAppUpdate(file: File?, force: Boolean = false) {
        state.appUpdateFile = file
        state.appUpdateForce = force
    }

    /** The title's actual_episode_count then grows by [count], as when new episodes come out. */
    @Synchronized
    fun addEpisodes(titleId: Int, count: Int = 1) {
        state.addedEpisodes.merge(titleId, count, Int::plus)
    }

    /** Media of this episode quality then answers 503. */
    @Synchronized
    fun failQuality(episodeId: Int, height: Int) {
        state.failedQualities += "$episodeId:$height"
    }

    /** The episode's qualities appear only from its [requests]-th episode or sources request on (0: at once). */
    @Synchronized
    fun setProcessing(episodeId: Int, requests: Int) {
        state.processing[episodeId] = requests
        state.sourceRequests.remove(episodeId)
    }

    /**
     * What the outside sign-in page does when its form is sent: the redirect URL (app_redirect with
     * mobile_code, mobile_nonce, mobile_request) for the start URL the app opened.
     */
    @Synchronized
    fun webSignInRedirect(startUrl: String): String {
        val q = parseForm(startUrl.substringAfter('?', ""))
        return webSignIn(q) ?: error("bad sign-in start URL: $startUrl")
    }

    // ---- shared helpers for the routes ----

    internal fun token(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    internal fun webSignIn(q: Map<String, List<String>>): String? {
        val redirect = q["app_redirect"]?.lastOrNull().orEmpty()
        val nonce = q["nonce"]?.lastOrNull().orEmpty()
        val requestId = q["request_id"]?.lastOrNull().orEmpty()
        val allowed = Regex("""^(https://[a-z0-9.-]+\.example/|hanakori://auth)\S*$""").matches(redirect)
        if (!allowed || nonce.isBlank() || requestId.isBlank()) return null
        val code = token()
        state.signInCodes[code] = SignInCode(code, nonce, requestId, q["device_id"]?.lastOrNull().orEmpty(), System.currentTimeMillis())
        fun enc(s: String) = java.net.URLEncoder.encode(s, Charsets.UTF_8)
        return redirect + (if ('?' in redirect) "&" else "?") + "mobile_code=${enc(code)}&mobile_nonce=${enc(nonce)}&mobile_request=${enc(requestId)}"
    }

    internal fun newSession(): StubSession {
        val u = catalog.site.user
        val user = UserState(u.vkUserId, u.nickname, catalog.media(u.avatar), catalog.media(u.coverUrl), u.bio)
        return StubSession(token(), user, u.favoriteTitleIds.toMutableSet()).also { state.sessions[it.id] = it }
    }

    private fun handle(request: StubRequest): StubResponse {
        recorded += RecordedRequest(request.method, request.host, request.path, request.query, request.headers, request.bodyText)
        return synchronized(this) { StubRoutes.dispatch(request) }
    }
}

internal fun json(status: Int, body: Any?): StubResponse =
    StubResponse(status, body = StubServer.gson.toJson(body).toByteArray(Charsets.UTF_8))
