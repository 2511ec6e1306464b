package com.mivilin.transidentity

import java.util.Calendar
import java.util.Locale

/// Machine-Readable Zone parser: reads serial, birth date, sex, expiry and names
/// from OCR text. Serial and dates are validated against their check digits;
/// names are matched structurally.
object Mrz {
    data class Data(
        val serial: String? = null,
        val birth: String? = null,
        val sex: String? = null,
        val expires: String? = null,
        val lastName: String? = null,
        val firstNames: String? = null
    ) {
        fun isEmpty() = serial == null && birth == null && expires == null
            && lastName == null && firstNames == null
    }

    /// ICAO 9303 check digit: weights 7,3,1 over values (digit=value, A-Z=10..35, <=0).
    fun check(s: String): Int {
        val w = intArrayOf(7, 3, 1)
        var sum = 0
        for ((i, c) in s.withIndex()) {
            sum += charValue(c) * w[i % 3]
        }
        return sum % 10
    }

    private fun digitsFix(s: String): String = s.map {
        when (it) {
            'O', 'Q', 'D' -> '0'
            'I', 'L' -> '1'
            'Z' -> '2'
            'S' -> '5'
            'G' -> '6'
            'B' -> '8'
            else -> it
        }
    }.joinToString("")

    /// yy (+1900/+2000), mm, dd with a pivot at the current year.
    private fun date(yymmdd: String, birth: Boolean): String? {
        if (yymmdd.length != 6 || yymmdd.any { !it.isDigit() }) return null
        var y = yymmdd.substring(0, 2).toInt()
        val m = yymmdd.substring(2, 4).toInt()
        val d = yymmdd.substring(4, 6).toInt()
        val pivot = Calendar.getInstance()
            .get(Calendar.YEAR) % 100
        y = when {
            birth -> if (y > pivot) 1900 + y else 2000 + y
            else -> 2000 + y
        }
        if (!Dates.valid(d, m, y)) return null
        return "%02d/%02d/%04d".format(Locale.US, d, m, y)
    }

    fun parse(text: String): Data? {
        var result = Data()
        val up = text.uppercase()
        val lines = up.replace('«', '<').replace('‹', '<').split('\n', '\r')
            .map { it.replace(" ", "").replace("\t", "") }
        val longLines = lines.filter { it.length >= 10 }

        for (l in longLines) {
            /// Document number + its check digit. The serial is tried as read and
            /// with everything after its first character mapped to digits; only a
            /// candidate matching the check digit is kept.
            val sx = Regex("^I[A-Z<][A-Z<]{3}([A-Z0-9][A-Z0-9<]{8})([0-9A-Z])").find(l)
            if (sx != null) {
                val base = sx.groupValues[1]
                val cd = digitsFix(sx.groupValues[2])
                for (cand in listOf(base, base.take(1) + digitsFix(base.drop(1)))) {
                    if (cd.length == 1 && cd[0].isDigit()
                        && check(cand) == cd[0] - '0') {
                        result = result.copy(serial = cand.trimEnd('<')); break
                    }
                }
            }
            /// Birth, sex, expiry: slide an 18-character span along the line and
            /// stop at the first position where the birth or expiry check digit
            /// matches.
            for (base0 in l.indices) {
                if (l.length - base0 < 18) break
                val w = l.substring(base0, base0 + 18)
                val b6 = digitsFix(w.substring(0, 6))
                val bcd = digitsFix(w.substring(6, 7))
                val e6 = digitsFix(w.substring(8, 14))
                val ecd = digitsFix(w.substring(14, 15))
                val sexCh = w[7]
                if (b6.any { !it.isDigit() } || !bcd[0].isDigit()) continue
                if (e6.any { !it.isDigit() } || !ecd[0].isDigit()) continue
                if (sexCh !in "MF<") continue
                if (w.substring(15).any { it !in 'A'..'Z' }) continue
                val bOk = check(b6) == bcd[0] - '0'
                val eOk = check(e6) == ecd[0] - '0'
                if (bOk) result = result.copy(birth = date(b6, true))
                if (eOk) result = result.copy(expires = date(e6, false))
                if (!bOk && !eOk) continue  // keep sliding
                if (sexCh != '<') result = result.copy(sex = sexCh.toString())
                break
            }
            /// Name: "LAST<<FIRST<MIDDLE<<<<". Structural checks only — the line must
            /// hold no digits, be at least 20 characters long, and both parts must
            /// use nothing but letters and spaces.
            if (l.contains("<<")) {
                val firstDigit = l.indexOfFirst { it.isDigit() }
                if (firstDigit == -1 && l.length >= 20) {
                    val parts = l.split("<<", limit = 2)
                    val last = parts[0].replace('<', ' ').trim()
                    val first = parts.getOrNull(1)?.replace('<', ' ')?.trim().orEmpty()
                    val lettersOnly = { s: String -> s.all { it.isLetter() || it == ' ' } }
                    if (last.length >= 2 && first.length >= 2
                        && lettersOnly(last) && lettersOnly(first)) {
                        result = result.copy(lastName = last, firstNames = first)
                    }
                }
            }
        }
        return if (result.isEmpty()) null else result
    }

    private fun charValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'Z' -> c - 'A' + 10
        else -> 0
    }
}
