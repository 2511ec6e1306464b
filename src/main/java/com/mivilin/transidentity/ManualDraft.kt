package com.mivilin.transidentity

/// In-memory draft for the manual add flow, filled from a partial SMS parse.
object ManualDraft {
    var active = false
    var network: String? = null
    var kind: String? = null
    var amount: Double? = null
    var phone: String? = null
    var name: String? = null
    fun set(p: ScreenSms.Partial) {
        network = p.network; kind = p.kind; amount = p.amount
        phone = p.phone; name = p.name; active = true
    }
    fun clear() { active = false }
}
