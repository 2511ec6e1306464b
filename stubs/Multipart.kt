// Stand-in for the REST back end that cannot be had here (test code only): a small
// multipart/form-data reader for the stub's file upload route.
package com.mivilin.transidentity.stub

/** One form part: its field name, the file name when it is a file, its content type and bytes. */
class FormPart(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

object Multipart {
    /** Parts of [body] sent with [contentType] "multipart/form-data; boundary=…"; null when malformed. */
    fun parse(contentType: String?, body: ByteArray): List<FormPart>? {
        val ct = contentType ?: return null
        if (!ct.lowercase().startsWith("multipart/form-data")) return null
        val boundary = Regex("boundary=(\"?)([^\";]+)\\1", RegexOption.IGNORE_CASE).find(ct)?.groupValues?.get(2)
            ?: return null
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<FormPart>()
        var pos = indexOf(body, delim, 0)
        if (pos < 0) return null
        while (true) {
            pos += delim.size
            // "--" after a delimiter closes the body.
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            pos = skipCrlf(body, pos)
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headEnd < 0) return null
            val headers = String(body, pos, headEnd - pos, Charsets.UTF_8).split("\r\n")
            val start = headEnd + 4
            val next = indexOf(body, "\r\n".toByteArray() + delim, start)
            if (next < 0) return null
            var name: String? = null; var fileName: String? = null; var type: String? = null
            for (h in headers) {
                val i = h.indexOf(':'); if (i < 0) continue
                val key = h.substring(0, i).trim().lowercase(); val value = h.substring(i + 1).trim()
                if (key == "content-disposition") {
                    name = Regex("\\bname=\"([^\"]*)\"").find(value)?.groupValues?.get(1)
                    fileName = Regex("\\bfilename=\"([^\"]*)\"").find(value)?.groupValues?.get(1)
                } else if (key == "content-type") type = value
            }
            if (name != null) parts += FormPart(name, fileName, type, body.copyOfRange(start, next))
            pos = next + 2
        }
        return parts
    }

    private fun skipCrlf(b: ByteArray, p: Int): Int =
        if (p + 1 < b.size && b[p] == '\r'.code.toByte() && b[p + 1] == '\n'.code.toByte()) p + 2 else p

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        if (needle.isEmpty()) return from
        var i = from
        val last = hay.size - needle.size
        outer@ while (i <= last) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) { i++; continue@outer }
            return i
        }
        return -1
    }
}
