package com.mivilin.transidentity

import com.mivilin.registre.core.Updater
import org.json.JSONObject

/** Demande à l'Updater s'il existe une mise à jour. */
internal fun updateCheck(): JSONObject? = Updater.check(9)
