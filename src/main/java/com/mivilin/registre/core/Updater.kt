package com.mivilin.registre.core

import org.json.JSONObject

/** Mises à jour publiées pour cette appli (Api.appId). */
object Updater {
    /** La version publiée quand elle est plus récente que currentCode, sinon null. */
    fun check(currentCode: Int): JSONObject? {
        val v = try { Api.get("/updates/latest?app=${Api.appId}") as JSONObject }
        catch (e: Api.ApiError) { if (e.status == 404) return null else throw e }
        return if (v.optInt("code") > currentCode) v else null
    }
}
