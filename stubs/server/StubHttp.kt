// Stand-in for the app's backend, for tests and the start command: a small HTTP/1.1 server over
// TLS (Conscrypt, so it also runs inside the Robolectric JVM) with keep-alive and Range replies.
package hanakori.stub

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt

/**
 * Serves HTTP/1.1 over TLS from one thread per connection and answers every request through one
 * handler. Compared with HTTP/1.1, it reads request bodies only by Content-Length, keeps each
 * connection open until the client sends Connection: close whatever HTTP version it names, and
 * answers at most one byte range per request.
 */
class StubRequest(
    val method: String,
    val path: String,
    val rawQuery: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val query: Map<String, List<String>> = parseForm(rawQuery)
    val host: String get() = header("host").substringBefore(':')
    val bodyText: String get() = String(body, Charsets.UTF_8)
    val cookies: Map<String, String> = header("cookie").split(';').map { it.trim() }.filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    fun header(name: String): String = headers[name.lowercase()].orEmpty()
    fun param(name: String): String? = query[name]?.lastOrNull()

    override fun toString() = "$method $path${if (rawQuery.isEmpty()) "" else "?$rawQuery"}"
}

class StubResponse(
    var status: Int = 200,
    var contentType: String = "application/json; charset=utf-8",
    var body: ByteArray = ByteArray(0),
) {
    val headers = mutableListOf<Pair<String, String>>()
    fun header(name: String, value: String) = apply { headers += name to value }
}

/** Decodes `a=1&b=2&a=3` (also form bodies) into lists of values per key. */
fun parseForm(raw: String): Map<String, List<String>> = raw.split('&').filter { it.isNotEmpty() }
    .map { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    .groupBy({ it.first }, { it.second })

/** Accepts connections on [port] of 127.0.0.1 (or -Dhanakori.stub.address) and hands every parsed request to [handler]. */
class StubHttpServer(keystorePath: String, port: Int, private val handler: (StubRequest) -> StubResponse) {
    private val socket: ServerSocket
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }

    init {
        val provider = Conscrypt.newProvider()
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystorePath).use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance("PKIX", provider).apply { init(keyStore, password) }
        val context = SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
        socket = context.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName(System.getProperty("hanakori.stub.address", "127.0.0.1")))
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: continue
                pool.execute { serve(client) }
            }
        }
    }

    fun close() {
        socket.close()
        pool.shutdownNow()
    }

    private fun serve(client: Socket) = client.use {
        client.soTimeout = 60_000
        val input = BufferedInputStream(client.getInputStream())
        val output = client.getOutputStream()
        try {
            while (true) {
                val request = readRequest(input) ?: break
                val response = runCatching { handler(request) }.getOrElse { e ->
                    e.printStackTrace()
                    json(500, mapOf("success" to false, "error" to (e.message ?: "server_error")))
                }
                write(output, request, response)
                if (request.header("connection").equals("close", true)) break
            }
        } catch (_: Exception) {
            // the client went away or sent something unreadable: drop the connection
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (b == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
            line.write(b)
        }
    }

    private fun readRequest(input: InputStream): StubRequest? {
        val start = readLine(input)?.takeIf { it.isNotBlank() } ?: return null
        val (method, target) = start.split(' ').let { it[0] to it.getOrElse(1) { "/" } }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        // A Transfer-Encoding: chunked body is not decoded here, although HTTP/1.1 servers must
        // accept one, so its bytes stay in the stream and are read as the next request line.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = input.readNBytes(length)
        val path = URLDecoder.decode(target.substringBefore('?').replace("+", "%2B"), Charsets.UTF_8)
        return StubRequest(method.uppercase(), path, target.substringAfter('?', ""), headers, body)
    }

    private fun write(output: OutputStream, request: StubRequest, response: StubResponse) {
        var status = response.status
        var body = response.body
        val extra = mutableListOf<String>()
        // Range replies (one range) for media, as ExoPlayer may ask for them.
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(request.header("range"))
        // A header naming several ranges does not match the pattern, so the whole body goes back
        // with 200, which HTTP allows in place of a multipart/byteranges reply.
        if (status == 200 && range != null && body.isNotEmpty()) {
            val size = body.size
            val (a, b) = range.destructured
            val from = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
            val to = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
            if (from >= size || from > to) {
                status = 416
                extra += "Content-Range: bytes */$size"
                body = ByteArray(0)
            } else {
                status = 206
                extra += "Content-Range: bytes $from-$to/$size"
                body = body.copyOfRange(from, to + 1)
            }
        }
        val head = buildString {
            append("HTTP/1.1 $status ${reason(status)}\r\n")
            append("Content-Type: ${response.contentType}\r\n")
            append("Content-Length: ${body.size}\r\n")
            append("Accept-Ranges: bytes\r\n")
            extra.forEach { append(it).append("\r\n") }
            response.headers.forEach { (k, v) -> append("$k: $v\r\n") }
            append("\r\n")
        }
        output.write(head.toByteArray(Charsets.UTF_8))
        if (request.method != "HEAD") output.write(body)
        output.flush()
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 206 -> "Partial Content"; 302 -> "Found"; 400 -> "Bad Request"; 401 -> "Unauthorized"
        403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; 409 -> "Conflict"
        413 -> "Payload Too Large"; 416 -> "Range Not Satisfiable"; 503 -> "Service Unavailable"; else -> "Status"
    }
}
