package com.mivilin.transidentity

import org.json.JSONObject

/** Agrégat des enregistrements d'un client. */
data class ClientAgg(val key: String, val name: String, val cnib: String,
                     val n: Int, val total: Double, val last: Long, val recs: List<JSONObject>)
