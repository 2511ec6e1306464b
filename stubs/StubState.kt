// Stand-in for the REST back end that cannot be had here (test code only): the stub's in-memory
// data (accounts, tokens, operations, persons, files, groups, updates) and its loading from seed.json.
package com.mivilin.transidentity.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class StubAccount(
    val username: String, var password: String, val name: String, val role: String,
    var mustChangePassword: Boolean, var termsVersion: Int,
    var totpSecret: String?, val require2fa: Boolean,
) {
    var pendingSecret: String? = null
    val totpEnrolled get() = totpSecret != null
}

class StubPerson(
    val id: Long, val nip: String, val lastName: String, val firstNames: String,
    val birthDate: String, val birthPlace: String, val sex: String, var card: JSONObject?,
)

class StubOp(
    val id: Long, val owner: String, val clientUuid: String, val network: String, val kind: String,
    val amount: Double, val txId: String, val txTime: String?, val cpPhone: String?, val smsName: String?,
    val presenterName: String?, val nameMatch: String, val commission: Double?, val tax: Double?, val fee: Double?,
    val source: String, val smsRaw: String?, val flags: List<String>, val personId: Long?,
    val noIdReason: String?, val note: String?, var cash: JSONObject?, val createdAt: String,
)

class StubFile(val id: String, val owner: String, val kind: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

class StubMessage(val id: Long, val body: String, val senderUsername: String?, val senderName: String, val staff: Boolean, val createdAt: String)

class StubGroup(val id: Int, val name: String, val code: String, val readonly: Boolean) {
    val members = mutableSetOf<String>()
    val reads = mutableMapOf<String, Long>()
    val messages = mutableListOf<StubMessage>()
}

class StubUpdate(val app: String, val code: Int, val name: String, val notes: String, val fileName: String, val bytes: ByteArray)

/** Everything the stub knows; every access goes through [lock]. */
class StubState(seed: JSONObject) {
    val lock = Any()
    val accounts = linkedMapOf<String, StubAccount>()
    val tokens = mutableMapOf<String, String>()               // token -> username
    val ops = mutableListOf<StubOp>()
    val persons = mutableListOf<StubPerson>()
    val files = linkedMapOf<String, StubFile>()
    val groups = mutableListOf<StubGroup>()
    val updates = mutableListOf<StubUpdate>()
    val editRequests = mutableListOf<JSONObject>()
    val skips = mutableListOf<JSONObject>()
    val deviceEvents = mutableListOf<JSONObject>()
    val terms: JSONObject = seed.getJSONObject("terms")
    val ussd: JSONObject = seed.getJSONObject("ussd")
    private var nextId = 0L

    val termsVersion get() = terms.getInt("version")

    /** Server ids: one increasing counter for operations, persons, files and messages. */
    fun newId(): Long = ++nextId

    init {
        val acc = seed.getJSONArray("accounts")
        for (i in 0 until acc.length()) {
            val a = acc.getJSONObject(i)
            val u = a.getString("username").trim().lowercase()
            accounts[u] = StubAccount(
                u, a.getString("password"), a.getString("name"), a.optString("role", "agent"),
                a.optBoolean("must_change_password"),
                if (a.optBoolean("terms_accepted")) termsVersion else 0,
                a.optString("totp_secret").ifEmpty { null }, a.optBoolean("require_2fa", true),
            )
        }
        val gs = seed.getJSONArray("groups")
        for (i in 0 until gs.length()) {
            val g = gs.getJSONObject(i)
            val group = StubGroup(g.getInt("id"), g.getString("name"), g.getString("code").uppercase(), g.optBoolean("readonly"))
            val ms = g.optJSONArray("messages") ?: JSONArray()
            for (j in 0 until ms.length()) {
                val m = ms.getJSONObject(j)
                group.messages += StubMessage(newId(), m.getString("body"), null, m.getString("sender"), m.optBoolean("staff", true), now())
            }
            groups += group
        }
        val us = seed.getJSONArray("updates")
        for (i in 0 until us.length()) {
            val u = us.getJSONObject(i)
            updates += StubUpdate(u.getString("app"), u.getInt("code"), u.getString("name"), u.getString("notes"),
                u.getString("file_name"), u.getString("file_text").toByteArray(Charsets.UTF_8))
        }
    }

    /** The sign-in stage of [a]: terms, then the provisional password, then 2FA enrolment. */
    fun stage(a: StubAccount): String = when {
        a.termsVersion < termsVersion -> "terms"
        a.mustChangePassword -> "pwchange"
        a.require2fa && !a.totpEnrolled -> "enroll2fa"
        else -> "full"
    }

    companion object {
        private val SQL = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
        /** Server time as "yyyy-MM-dd HH:mm:ss" UTC. */
        fun now(): String = SQL.get().format(Date())
    }
}
