package com.mivilin.registre.core

import org.json.JSONObject

fun fetchUpdate(currentCode: Int): JSONObject? = UpdateCheck(currentCode)()
