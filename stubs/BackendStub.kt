// Stand-in for the REST back end that cannot be had here (test code only): an in-memory HTTP
// server on 127.0.0.1 (free port) serving /api as the app and the core library call it, seeded
// from stubs/seed.json, with read-only views of what reached it for the tests.
package com.mivilin.transidentity.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStub private constructor(seed: JSONObject) {
    private val state = StubState(seed)
    private val api = StubApi(state)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** "http://127.0.0.1:<port>": the value for Api.baseUrl. */
    val baseUrl: String

    init {
        server.executor = pool
        server.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun serve(ex: HttpExchange) {
        val res = try {
            val path = ex.requestURI.rawPath
            if (path != "/api" && !path.startsWith("/api/")) throw StubError(404, "not_found", "Chemin hors de /api.")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
            }
            api.handle(StubRequest(ex.requestMethod.uppercase(), dec(path.removePrefix("/api")), query,
                ex.requestHeaders.getFirst("Content-Type"), ex.requestHeaders.getFirst("Authorization"),
                ex.requestBody.readBytes()))
        } catch (e: StubError) {
            json(e.status, JSONObject().put("error", e.code).put("hint", e.hint))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", "server_error").put("hint", e.toString()))
        }
        ex.responseHeaders.set("Content-Type", res.contentType)
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun json(status: Int, j: JSONObject) = StubResponse(status, "application/json; charset=utf-8", j.toString().toByteArray())

    // ---- Read-only views for tests (copies, taken under the state lock)

    private fun <T> read(block: () -> T): T = synchronized(state.lock, block)
    private fun copy(j: JSONObject) = JSONObject(j.toString())

    /** The account as the server sees it: username, name, role, stage, and its three gates. */
    fun account(username: String): JSONObject? = read {
        state.accounts[username.trim().lowercase()]?.let { a ->
            JSONObject().put("username", a.username).put("name", a.name).put("role", a.role).put("stage", state.stage(a))
                .put("terms_accepted", a.termsVersion >= state.termsVersion).put("must_change_password", a.mustChangePassword)
                .put("totp_enrolled", a.totpEnrolled).putOpt("totp_secret", a.totpSecret)
        }
    }

    /** Operations stored for [username], by server id: the /trans/sync fields plus what else arrived. */
    fun operations(username: String): List<JSONObject> = read {
        state.ops.filter { it.owner == username.trim().lowercase() }.map { o ->
            api.opJson(o).put("person_id", o.personId ?: JSONObject.NULL).putOpt("sms_raw", o.smsRaw)
                .put("fee", o.fee ?: JSONObject.NULL).put("flags", JSONArray(o.flags))
                .putOpt("no_id_reason", o.noIdReason).putOpt("note", o.note).putOpt("cash", o.cash?.let(::copy))
        }
    }

    fun persons(): List<JSONObject> = read {
        state.persons.map { p ->
            JSONObject().put("id", p.id).put("nip", p.nip).put("last_name", p.lastName).put("first_names", p.firstNames)
                .put("birth_date", p.birthDate).put("birth_place", p.birthPlace).put("sex", p.sex).putOpt("card", p.card?.let(::copy))
        }
    }

    /** Uploaded files: id, username, kind, file_name, content_type, size (bytes through [fileBytes]). */
    fun files(): List<JSONObject> = read {
        state.files.values.map { f ->
            JSONObject().put("id", f.id).put("username", f.owner).put("kind", f.kind).putOpt("file_name", f.fileName)
                .putOpt("content_type", f.contentType).put("size", f.bytes.size)
        }
    }

    fun editRequests(): List<JSONObject> = read { state.editRequests.map(::copy) }
    fun skips(): List<JSONObject> = read { state.skips.map(::copy) }
    fun deviceEvents(): List<JSONObject> = read { state.deviceEvents.map(::copy) }

    /** Messages of group [groupId] (id, body, sender, staff, created_at), members aside. */
    fun messages(groupId: Int): List<JSONObject> = read {
        state.groups.firstOrNull { it.id == groupId }?.messages?.map { api.messageJson(it, null).apply { remove("mine") } }.orEmpty()
    }

    /** The bytes of the published update of [app] (what /updates/<app>/apk sends). */
    fun updateFile(app: String): ByteArray? = read { state.updates.filter { it.app == app }.maxByOrNull { it.code }?.bytes?.copyOf() }

    companion object {
        /** Starts a stub on a free loopback port, seeded from stubs/seed.json (found from the working folder upwards). */
        fun start(): BackendStub {
            // Without TCP_NODELAY each answer waits ~40 ms on delayed ACKs (headers and body go
            // out in two writes); the JDK reads this once, before its first server.
            if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true")
            var dir: File? = File("").absoluteFile
            while (dir != null && !File(dir, "stubs/seed.json").isFile) dir = dir.parentFile
            return BackendStub(JSONObject(File(dir ?: error("stubs/seed.json introuvable"), "stubs/seed.json").readText()))
        }
    }
}
