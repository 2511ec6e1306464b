// Stand-in for the REST back end that cannot be had here (test code only): the routes under /api
// (auth, operations, persons, files, messages, updates, device events, USSD config), working on
// the in-memory StubState.
package com.mivilin.transidentity.stub

import com.mivilin.transidentity.SmsParser
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubRequest(
    val method: String, val path: String, val query: Map<String, String>,
    val contentType: String?, val authorization: String?, val body: ByteArray,
) {
    fun json(): JSONObject {
        val s = String(body, Charsets.UTF_8)
        if (s.isBlank()) return JSONObject()
        return try { JSONObject(s) } catch (e: JSONException) { throw StubError(400, "bad_request", "Corps JSON invalide.") }
    }
}

class StubResponse(val status: Int, val contentType: String, val body: ByteArray)

/** An error answer: HTTP [status] with {"error": code, "hint": hint}. */
class StubError(val status: Int, val code: String, val hint: String) : RuntimeException(code)

class StubApi(private val s: StubState) {
    private val random = SecureRandom()

    /** Answers one request; [StubRequest.path] is the part after "/api". */
    fun handle(r: StubRequest): StubResponse = synchronized(s.lock) { route(r) }

    private fun route(r: StubRequest): StubResponse {
        val p = r.path.trimEnd('/')
        val seg = p.trim('/').split('/')
        val get = r.method == "GET"; val post = r.method == "POST"
        // Routes open without a token.
        when {
            post && p == "/auth/login" -> return ok(login(r.json()))
            post && p == "/auth/register" -> return ok(register(r.json()))
            get && p == "/auth/terms" -> return ok(JSONObject(s.terms.toString()))
            get && p == "/updates/latest" -> return ok(latest(r.query["app"]))
            get && seg.size == 3 && seg[0] == "updates" && seg[2] == "apk" -> return apk(seg[1])
        }
        val token = r.authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val me = token?.let { s.tokens[it] }?.let { s.accounts[it] }
            ?: throw StubError(401, "unauthorized", "Session expirée : reconnectez-vous.")
        val b by lazy { r.json() }
        return ok(when {
            post && p == "/auth/logout" -> { s.tokens.remove(token); JSONObject().put("ok", true) }
            get && p == "/auth/me" -> JSONObject().put("username", me.username).put("name", me.name)
                .put("role", me.role).put("stage", s.stage(me))
            post && p == "/auth/change-password" -> changePassword(me, b)
            post && p == "/auth/accept-terms" -> acceptTerms(me, b)
            post && p == "/auth/2fa/setup" -> Totp.newSecret().let { me.pendingSecret = it; JSONObject().put("secret", it) }
            post && p == "/auth/2fa/enable" -> enableTotp(me, b)

            post && p == "/files" -> upload(me, r)
            post && p == "/persons" -> person(b)
            post && p == "/trans" -> addOp(me, b)
            get && p == "/trans/sync" -> sync(me, r.query)
            get && p == "/trans/stats" -> JSONObject().put("count", s.ops.count { it.owner == me.username })
            post && p == "/trans/skip" -> record(s.skips, me, JSONObject().put("network", b.optString("network"))
                .put("tx_id", b.optString("tx_id")).put("amount", num(b.optDouble("amount"))))
            post && seg.size == 3 && seg[0] == "trans" && seg[2] == "cash" -> {
                val op = myOp(me, seg[1])
                op.cash = b.optJSONObject("cash") ?: throw StubError(400, "bad_request", "Détail de caisse manquant.")
                JSONObject().put("ok", true)
            }
            post && seg.size == 3 && seg[0] == "trans" && seg[2] == "edit-request" -> {
                val op = myOp(me, seg[1])
                val changes = b.optJSONObject("changes")?.takeIf { it.length() > 0 }
                    ?: throw StubError(400, "bad_request", "Aucune modification demandée.")
                record(s.editRequests, me, JSONObject().put("trans_id", op.id).put("changes", changes)
                    .put("reason", b.optString("reason")))
            }
            post && p == "/device-events" -> {
                val type = b.optString("type").trim().ifEmpty { throw StubError(400, "bad_request", "Type d'événement manquant.") }
                record(s.deviceEvents, me, JSONObject().put("type", type))
            }
            get && p == "/config/ussd" -> JSONObject(s.ussd.toString())

            get && p == "/msg/groups" -> JSONArray().also { a -> s.groups.filter { me.username in it.members }.forEach { a.put(groupJson(it, me)) } }
            post && p == "/msg/join" -> join(me, b)
            get && p == "/msg/unread" -> JSONObject().put("count", s.groups.filter { me.username in it.members }.sumOf { unread(it, me) })
            get && seg.size == 4 && seg[0] == "msg" && seg[1] == "groups" && seg[3] == "messages" -> {
                val g = myGroup(me, seg[2])
                val after = r.query["after"]?.toLongOrNull() ?: 0L
                val items = JSONArray()
                g.messages.filter { it.id > after }.forEach { items.put(messageJson(it, me)) }
                JSONObject().put("readonly", g.readonly).put("items", items)
            }
            post && seg.size == 4 && seg[0] == "msg" && seg[1] == "groups" && seg[3] == "messages" -> send(me, myGroup(me, seg[2]), b)
            post && seg.size == 4 && seg[0] == "msg" && seg[1] == "groups" && seg[3] == "read" -> {
                val g = myGroup(me, seg[2])
                g.reads[me.username] = maxOf(g.reads[me.username] ?: 0L, b.optLong("last_id"))
                JSONObject().put("ok", true)
            }
            else -> throw StubError(404, "not_found", "Route inconnue : ${r.method} /api$p")
        })
    }

    // ---- Authentification

    private fun login(b: JSONObject): JSONObject {
        val a = s.accounts[b.optString("username").trim().lowercase()]
        if (a == null || a.password != b.optString("password"))
            throw StubError(401, "invalid_credentials", "Identifiant ou mot de passe incorrect.")
        a.totpSecret?.let { secret ->
            val code = str(b, "totp")?.trim()
            if (code.isNullOrEmpty()) throw StubError(401, "totp_required", "Code de double authentification requis.")
            if (!Totp.verify(secret, code)) throw StubError(401, "invalid_totp", "Code de double authentification incorrect.")
        }
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        s.tokens[token] = a.username
        return JSONObject().put("token", token).put("stage", s.stage(a)).put("name", a.name).put("role", a.role)
            .put("username", a.username).put("terms_accepted", a.termsVersion >= s.termsVersion)
            .put("must_change_password", a.mustChangePassword).put("totp_enrolled", a.totpEnrolled)
    }

    private fun register(b: JSONObject): JSONObject {
        // Two forms: {appId, username, fullName, password} and {full_name, phone, password}.
        val name = (str(b, "fullName") ?: str(b, "full_name") ?: "").trim()
        if (name.isEmpty()) throw StubError(400, "invalid_name", "Nom ou prénoms invalides.")
        val username = str(b, "username")?.trim()?.lowercase()
            ?: (str(b, "phone") ?: "").filter(Char::isDigit).takeIf { it.length in 8..12 }
            ?: throw StubError(400, "invalid_phone", "Numéro de téléphone invalide.")
        if (username.isEmpty()) throw StubError(400, "invalid_phone", "Identifiant manquant.")
        if (s.accounts.containsKey(username)) throw StubError(409, "exists", "Ce compte existe déjà.")
        val pw = b.optString("password")
        if (weak(pw)) throw StubError(400, "weak_password", "10 caractères minimum, avec lettres et chiffres.")
        s.accounts[username] = StubAccount(username, pw, name, "agent", false, 0, null, true)
        return JSONObject().put("ok", true).put("username", username)
    }

    private fun changePassword(a: StubAccount, b: JSONObject): JSONObject {
        val old = str(b, "old_password")
        // Without an old password the signed-in token is the proof, as the login flows send only the new one.
        if (!old.isNullOrEmpty() && old != a.password) throw StubError(401, "invalid_credentials", "Ancien mot de passe incorrect.")
        val nw = b.optString("new_password")
        if (weak(nw)) throw StubError(400, "weak_password", "10 caractères minimum, avec lettres et chiffres.")
        if (nw == a.password) throw StubError(400, "same_password", "Choisissez un mot de passe différent de l'ancien.")
        a.password = nw; a.mustChangePassword = false
        return JSONObject().put("stage", s.stage(a))
    }

    private fun acceptTerms(a: StubAccount, b: JSONObject): JSONObject {
        // Version 0, "" or none accepts the terms in force; another version is a stale copy.
        val v = when (val o = b.opt("version")) { is Number -> o.toInt(); is String -> o.trim().toIntOrNull(); else -> null }
        if (v != null && v != 0 && v != s.termsVersion)
            throw StubError(400, "bad_state", "Ces conditions ne sont plus en vigueur : rechargez-les.")
        a.termsVersion = s.termsVersion
        return JSONObject().put("stage", s.stage(a))
    }

    private fun enableTotp(a: StubAccount, b: JSONObject): JSONObject {
        val secret = a.pendingSecret ?: throw StubError(400, "bad_state", "Demandez d'abord une clé (2fa/setup).")
        if (!Totp.verify(secret, b.optString("code"))) throw StubError(400, "invalid_totp", "Code de double authentification incorrect.")
        a.totpSecret = secret; a.pendingSecret = null
        return JSONObject().put("stage", s.stage(a))
    }

    private fun weak(pw: String) = pw.length < 10 || !pw.any(Char::isLetter) || !pw.any(Char::isDigit)

    // ---- Opérations, personnes, fichiers

    private fun upload(a: StubAccount, r: StubRequest): JSONObject {
        val parts = Multipart.parse(r.contentType, r.body) ?: throw StubError(400, "bad_request", "Formulaire multipart attendu.")
        val kind = parts.firstOrNull { it.name == "kind" }?.text?.trim().orEmpty()
        val file = parts.firstOrNull { it.name == "file" }
        if (kind.isEmpty() || file == null || file.bytes.isEmpty()) throw StubError(400, "bad_request", "Champs kind et file requis.")
        val id = "f" + s.newId()
        s.files[id] = StubFile(id, a.username, kind, file.fileName, file.contentType, file.bytes)
        return JSONObject().put("id", id)
    }

    private fun person(b: JSONObject): JSONObject {
        val nip = b.optString("nip").trim().uppercase()
        val last = b.optString("last_name").trim(); val first = b.optString("first_names").trim()
        if (last.isEmpty() && first.isEmpty()) throw StubError(400, "invalid_name", "Nom ou prénoms invalides.")
        val card = b.optJSONObject("card")
        // A known NIP keeps its person; other names on it are reported as a conflict.
        s.persons.firstOrNull { nip.isNotEmpty() && it.nip == nip }?.let { p ->
            val conflict = norm(p.lastName) != norm(last) || norm(p.firstNames) != norm(first)
            if (!conflict && card != null) p.card = card
            return JSONObject().put("id", p.id).put("conflict", conflict)
        }
        val p = StubPerson(s.newId(), nip, last, first, b.optString("birth_date"), b.optString("birth_place"), b.optString("sex"), card)
        s.persons += p
        return JSONObject().put("id", p.id).put("conflict", false)
    }

    private fun norm(x: String) = SmsParser.unaccent(x).uppercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    private fun addOp(a: StubAccount, b: JSONObject): JSONObject {
        val cu = b.optString("client_uuid").trim()
        if (cu.isEmpty()) throw StubError(400, "bad_request", "client_uuid manquant.")
        val mine = s.ops.filter { it.owner == a.username }
        if (mine.any { it.clientUuid == cu }) throw StubError(409, "duplicate", "Cette transaction est déjà enregistrée.")
        val person = if (b.has("person_id") && !b.isNull("person_id")) {
            val pid = b.optLong("person_id")
            s.persons.firstOrNull { it.id == pid } ?: throw StubError(404, "not_found", "Personne inconnue.")
        } else null
        val presenter = str(b, "presenter_name")?.trim()?.ifEmpty { null }
        val manual = b.optJSONObject("manual")
        val tx: SmsParser.Tx
        val source: String
        val raw = str(b, "sms_raw")
        if (manual != null) {
            val net = manual.optString("network").lowercase()
            val kind = manual.optString("kind")
            val amount = manual.optDouble("amount")
            val txId = manual.optString("tx_id").trim()
            if (net !in listOf("orange", "moov", "telecel") || kind !in listOf("withdrawal", "deposit") || !(amount > 0) || txId.isEmpty())
                throw StubError(400, "bad_request", "Saisie manuelle incomplète (réseau, type, montant, ID).")
            tx = SmsParser.Tx(net, kind, amount, null, null, null, null, txId, str(manual, "tx_time")?.ifEmpty { null },
                str(manual, "cp_phone")?.ifEmpty { null }, str(manual, "sms_name")?.ifEmpty { null }, emptyList())
            source = "manual"
        } else if (raw != null) {
            val parsed = SmsParser.parse(raw, str(b, "sms_sender")) ?: throw StubError(422, "unparseable", "SMS non reconnu.")
            val claimed = b.optString("network").lowercase()
            tx = if (claimed.isNotEmpty() && claimed != parsed.network) parsed.copy(flags = parsed.flags + "network_mismatch") else parsed
            source = if (b.optString("source") == "semi") "semi" else "auto"
        } else throw StubError(400, "bad_request", "Ni manual ni sms_raw.")
        if (mine.any { it.network == tx.network && it.txId.equals(tx.txId, ignoreCase = true) })
            throw StubError(409, "duplicate", "Cette transaction est déjà enregistrée.")
        val who = person?.let { "${it.lastName} ${it.firstNames}" } ?: presenter
        val op = StubOp(s.newId(), a.username, cu, tx.network, tx.kind, tx.amount, tx.txId, tx.txTime, tx.cpPhone, tx.smsName,
            presenter, SmsParser.nameMatch(tx.smsName, who), tx.commission, tx.tax, tx.fee, source, raw, tx.flags,
            person?.id, str(b, "no_id_reason"), str(b, "note"), b.optJSONObject("cash"), StubState.now())
        s.ops += op
        return JSONObject().put("id", op.id).put("name_match", op.nameMatch)
    }

    private fun sync(a: StubAccount, q: Map<String, String>): JSONObject {
        val since = q["since"]?.toLongOrNull() ?: 0L
        val limit = (q["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
        val rest = s.ops.filter { it.owner == a.username && it.id > since }.sortedBy { it.id }
        val page = rest.take(limit)
        val items = JSONArray().also { arr -> page.forEach { arr.put(opJson(it)) } }
        return JSONObject().put("items", items).put("next_since", page.lastOrNull()?.id ?: since).put("more", rest.size > page.size)
    }

    /** One operation as /trans/sync gives it; absent texts are left out (Android's optString reads JSON null as "null"). */
    fun opJson(o: StubOp): JSONObject {
        val j = JSONObject().put("id", o.id).put("client_uuid", o.clientUuid).put("network", o.network).put("kind", o.kind)
            .put("amount", o.amount).put("tx_id", o.txId).put("name_match", o.nameMatch).put("source", o.source)
            .put("created_at", o.createdAt)
            .putOpt("tx_time", o.txTime).putOpt("cp_phone", o.cpPhone).putOpt("sms_name", o.smsName)
            .putOpt("presenter_name", o.presenterName)
            .put("commission", num(o.commission)).put("tax", num(o.tax))
        val p = o.personId?.let { id -> s.persons.firstOrNull { it.id == id } }
        j.put("person", p?.let {
            JSONObject().put("id", it.id).put("last_name", it.lastName).put("first_names", it.firstNames).put("nip_masked", mask(it.nip))
        } ?: JSONObject.NULL)
        return j
    }

    private fun mask(nip: String) = if (nip.length <= 4) "*".repeat(nip.length) else "*".repeat(nip.length - 4) + nip.takeLast(4)

    private fun myOp(a: StubAccount, id: String): StubOp =
        s.ops.firstOrNull { it.owner == a.username && it.id == id.toLongOrNull() }
            ?: throw StubError(404, "not_found", "Opération introuvable.")

    private fun record(list: MutableList<JSONObject>, a: StubAccount, j: JSONObject): JSONObject {
        list += j.put("id", s.newId()).put("username", a.username).put("created_at", StubState.now())
        return JSONObject().put("ok", true)
    }

    // ---- Messages

    private fun join(a: StubAccount, b: JSONObject): JSONObject {
        val code = b.optString("code").trim().uppercase()
        val g = s.groups.firstOrNull { code.isNotEmpty() && it.code == code }
            ?: throw StubError(404, "invalid_code", "Code invalide ou expiré.")
        g.members += a.username
        return JSONObject().put("id", g.id).put("name", g.name).put("readonly", g.readonly)
    }

    private fun myGroup(a: StubAccount, id: String): StubGroup =
        s.groups.firstOrNull { it.id == id.toIntOrNull() && a.username in it.members }
            ?: throw StubError(404, "not_found", "Groupe introuvable.")

    private fun send(a: StubAccount, g: StubGroup, b: JSONObject): JSONObject {
        if (g.readonly && a.role != "staff") throw StubError(403, "readonly", "Seule l'administration peut écrire dans ce groupe.")
        val body = b.optString("body").trim()
        if (body.isEmpty()) throw StubError(400, "bad_request", "Message vide.")
        val m = StubMessage(s.newId(), body, a.username, a.name, a.role == "staff", StubState.now())
        g.messages += m
        return JSONObject().put("id", m.id)
    }

    private fun unread(g: StubGroup, a: StubAccount) =
        g.messages.count { it.id > (g.reads[a.username] ?: 0L) && it.senderUsername != a.username }

    private fun groupJson(g: StubGroup, a: StubAccount): JSONObject {
        val j = JSONObject().put("id", g.id).put("name", g.name).put("readonly", g.readonly).put("unread", unread(g, a))
        g.messages.lastOrNull()?.let { m ->
            j.put("last", JSONObject().put("id", m.id).put("body", m.body).put("sender", m.senderName).put("created_at", m.createdAt))
        }
        return j
    }

    fun messageJson(m: StubMessage, a: StubAccount?): JSONObject =
        JSONObject().put("id", m.id).put("body", m.body).put("sender", m.senderName).put("staff", m.staff)
            .put("mine", a != null && m.senderUsername == a.username).put("created_at", m.createdAt)

    // ---- Mises à jour

    private fun latestOf(app: String?) = s.updates.filter { it.app == app }.maxByOrNull { it.code }

    private fun latest(app: String?): JSONObject {
        val u = latestOf(app) ?: throw StubError(404, "not_found", "Aucune version publiée.")
        return JSONObject().put("code", u.code).put("name", u.name).put("notes", u.notes).put("url", "/updates/${u.app}/apk")
    }

    private fun apk(app: String): StubResponse {
        val u = latestOf(app) ?: throw StubError(404, "not_found", "Aucune version publiée.")
        return StubResponse(200, "application/vnd.android.package-archive", u.bytes)
    }

    // ---- Outils

    private fun ok(body: Any) = StubResponse(200, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun str(j: JSONObject, k: String): String? = if (!j.has(k) || j.isNull(k)) null else j.get(k).toString()

    private fun num(d: Double?): Any = if (d == null || d.isNaN() || d.isInfinite()) JSONObject.NULL else d
}
