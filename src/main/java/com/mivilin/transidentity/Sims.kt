/*
 * Works out which Mobile Money network each active SIM belongs to and pairs each SIM with a
 * call-capable phone account. networkOf checks operator names first, then MCC/MNC codes. list
 * reads the active subscriptions in slot order and claims the first unused account whose SIM
 * operator matches. A shared used set keeps one account from being given to two SIMs.
 */
package com.mivilin.transidentity

import android.Manifest
import android.content.Context
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.HashSet
import java.util.Locale

/** Détection des opérateurs Mobile Money, et réseau → compte téléphonie.
 *  MCC 613 : MNC 1=Moov, 2=Orange, 3=Telecel. */
object Sims {
    fun networkOf(carrier: String, mcc: String?, mnc: String?): String? {
        // Lowercasing and unaccent let names such as "ORANGE" match.
        val c = carrier.lowercase(Locale.ROOT).unaccent()
        if ("orange" in c) return "orange"
        if ("moov" in c || "telmob" in c || "onatel" in c) return "moov"
        if ("telecel" in c) return "telecel"
        // Leading zeros are removed, so MNC "01" becomes "1" and maps to "moov".
        if (mcc == "613") return when (mnc?.trimStart('0')) { "1" -> "moov"; "2" -> "orange"; "3" -> "telecel"; else -> null }
        return null
    }

    fun list(ctx: Context): List<SimInfo> {
        // Without READ_PHONE_STATE, or on any exception below, the result is an empty list.
        if (!ctx.hasPerm(Manifest.permission.READ_PHONE_STATE)) return emptyList()
        return try {
            val sm = ctx.getSystemService(SubscriptionManager::class.java)
            val subs = sm!!.activeSubscriptionInfoList ?: return emptyList()
            val tm = ctx.getSystemService(TelephonyManager::class.java)
            val tel = ctx.getSystemService(TelecomManager::class.java)
            val accounts = try { tel!!.callCapablePhoneAccounts } catch (e: Exception) { emptyList<PhoneAccountHandle>() }
            val used = HashSet<PhoneAccountHandle>()
            // Slot order decides which SIM claims a contested account first.
            subs.sortedBy { it.simSlotIndex }.map { si ->
                val mcc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) si.mccString else si.mcc.toString()
                val mnc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) si.mncString else si.mnc.toString()
                // Joins carrierName and displayName, for example "Orange" and "" trimmed to
                // "Orange".
                val carrier = ((si.carrierName?.toString() ?: "") + " " + (si.displayName?.toString() ?: "")).trim()
                val net = networkOf(carrier, mcc, mnc)
                // Associe la SIM à un compte de téléphonie : MCC+MNC de la carte, sinon nom de l'opérateur ;
                // un compte ne sert qu'à une seule SIM.
                var handle: PhoneAccountHandle? = null
                for (ph in accounts) {
                    if (ph in used) continue
                    val mgr = try { tm?.createForPhoneAccountHandle(ph) } catch (e: Exception) { null } ?: continue
                    val op = mgr.simOperator.orEmpty()
                    val match = when {
                        // The MNC is padded to two digits, so MCC "613" with MNC "2" must equal
                        // operator "61302".
                        op.isNotEmpty() && mcc != null && mnc != null -> op == mcc + mnc.padStart(2, '0')
                        // If the account reports an operator code but the card's MCC/MNC is null,
                        // the name comparison is not tried.
                        op.isNotEmpty() -> false
                        else -> mgr.simOperatorName.orEmpty().isNotEmpty() && mgr.simOperatorName.orEmpty().equals(si.carrierName?.toString(), true)
                    }
                    if (match) { handle = ph; break }
                }
                handle?.let { used.add(it) }
                // The slot is shown 1-based, and an empty carrier becomes "SIM 1" for slot index
                // 0.
                SimInfo(si.subscriptionId, si.simSlotIndex + 1, carrier.ifEmpty { "SIM ${si.simSlotIndex + 1}" }, net, handle)
            }
        } catch (e: Exception) { emptyList() }
    }
}
