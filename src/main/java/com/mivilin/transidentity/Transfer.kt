/*
 * Moves an encrypted backup between phones over the local network. prepare builds the backup,
 * listens on a free port and packs host, port, token and key into a JSON payload, which qr renders
 * as a bitmap. Offer.serve then waits for the other phone. receive connects, sends the token as
 * one line, reads a 4-byte big-endian length and then the bytes, and decrypts and restores them.
 * Offer owns the listening socket, and close frees its port.
 */
package com.mivilin.transidentity

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import org.json.JSONObject

/**
 * Transfert D'APPAREIL À APPAREIL — outil de migration.
 *   * Ancien tél : [prepare] → backup chiffré servi en Wi-Fi local, AFFICHÉ en QR.
 *   * Nouveau tél : [receive] le scanne, télécharge, déchiffre, restaure.
 * Le QR ne porte PAS les données, juste comment aller les chercher.
 * La clé de déchiffrement voyage dans le QR, elle ne traverse
 * jamais le réseau. Trafic : réseau local Wi-Fi uniquement, jamais internet.
 */
object Transfer {

    class Offer(
        val payload: String,
        private val server: ServerSocket,
        private val data: ByteArray,
        private val token: String,
    ) {
        /** Bloque jusqu'à ce que le nouveau tél ait tout téléchargé (ou 5 min). */
        fun serve(): Boolean {
            // The timeout applies to each accept call, so each of up to five attempts waits at
            // most five minutes. A timeout throws and ends serving with false.
            server.soTimeout = 5 * 60 * 1000
            repeat(5) {
                val s = try { server.accept() } catch (_: Exception) { return false }
                try {
                    s.soTimeout = 15000
                    val got = s.getInputStream().bufferedReader().readLine()
                    // A wrong or missing token skips to the next attempt, and the finally block
                    // still closes that socket.
                    if (got != token) return@repeat
                    val out = DataOutputStream(s.getOutputStream())
                    // The length prefix written by writeInt is what receive reads back with
                    // readInt.
                    out.writeInt(data.size)
                    out.write(data)
                    out.flush()
                    return true
                } catch (_: Exception) {
                    // a failed connection is dropped, keep waiting
                } finally {
                    try { s.close() } catch (_: Exception) {}
                }
            }
            return false
        }

        /** Annule l'écoute (libère le port). */
        fun close() { try { server.close() } catch (_: Exception) {} }
    }

    /**
     * Returns the first site-local IPv4 address of an active non-loopback interface, with Wi-Fi
     * names preferred, or null when there is none. In that case prepare gives up.
     */
    fun localIp(): String? {
        val cands = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni ->
                Collections.list(ni.inetAddresses)
                    .filter { !it.isLoopbackAddress && it is Inet4Address && it.isSiteLocalAddress }
                    .map { ni.name to it.hostAddress }
            }
        // Préfère le Wi-Fi (wlan/ap/swlan) aux autres interfaces.
        return (cands.firstOrNull { it.first.startsWith("wlan") || it.first.startsWith("ap") || it.first.startsWith("swlan") }
            ?: cands.firstOrNull())?.second
    }

    fun prepare(): Offer? {
        val host = localIp() ?: return null
        val rnd = SecureRandom()
        val key = ByteArray(32).also(rnd::nextBytes)
        val tokenBytes = ByteArray(16).also(rnd::nextBytes)
        // Sixteen random bytes give a 22-character token with no padding. It travels in the
        // payload and must come back first on the socket.
        val token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val data = Backup.encryptRaw(Backup.zipAll(), key)
        // Port 0 asks the system for any free port, which is then published as p.
        val srv = ServerSocket(0)
        val payload = JSONObject()
            .put("v", 1).put("h", host).put("p", srv.localPort)
            .put("t", token).put("k", Base64.encodeToString(key, Base64.NO_WRAP))
            .toString()
        return Offer(payload, srv, data, token)
    }

    fun receive(payload: String): Backup.RestoreResult {
        val j = try { JSONObject(payload) } catch (_: Exception) {
            return Backup.RestoreResult(0, 0, "Ce QR code n'est pas un transfert Trans Identity.")
        }
        // Only v, h and k are checked here. A missing p or t throws inside the try below and
        // yields the connection message.
        if (j.optInt("v") != 1 || !j.has("h") || !j.has("k")) {
            return Backup.RestoreResult(0, 0, "Ce QR code n'est pas un transfert Trans Identity.")
        }
        val sock = Socket()
        return try {
            sock.connect(InetSocketAddress(j.getString("h"), j.getInt("p")), 8000)
            sock.soTimeout = 30000
            sock.getOutputStream().write((j.getString("t") + "\n").toByteArray())
            sock.getOutputStream().flush()
            val input = DataInputStream(sock.getInputStream())
            val len = input.readInt()
            // The declared length is bounded before any buffer is allocated.
            if (len <= 0 || len > 200_000_000) return Backup.RestoreResult(0, 0, "Transfert refusé.")
            val data = ByteArray(len); input.readFully(data)
            val key = Base64.decode(j.getString("k"), Base64.NO_WRAP)
            Backup.restoreZip(Backup.decryptRaw(data, key))   // déchiffre + restaure
        } catch (e: Exception) {
            Backup.RestoreResult(0, 0,
                "Connexion impossible : les deux téléphones doivent être sur le même Wi-Fi (ou l'un sur le point d'accès de l'autre).")
        } finally { runCatching { sock.close() } }
    }

    fun qr(text: String, size: Int = 760): Bitmap {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(size * size)
        // Pixel i sits at column i % size and row i / size. With size 760, i = 761 is column 1,
        // row 1.
        for (i in px.indices) px[i] = if (bits[i % size, i / size]) Color.BLACK else Color.WHITE
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}
