package com.mivilin.transidentity

import android.telecom.PhoneAccountHandle

/** Une SIM active de l'appareil et le réseau Mobile Money associé (opérateur télécom). */
data class SimInfo(val subId: Int, val slot: Int, val carrier: String, val network: String?, val handle: PhoneAccountHandle?)
