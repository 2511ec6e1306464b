/*
 * Builds one stable text from repeated captures of the same screen lines. Each frame passed to
 * addFrame is trimmed and stripped of noise words. Its lines are lined up with the stored slots at
 * the offset with the most fuzzy matches, and each line is then counted as a vote in its slot.
 * text() joins the most-voted variant of each slot read often enough. The slots persist across
 * calls until reset().
 */
package com.mivilin.transidentity

class ScreenMerger {

    // One line position on screen, counting how often each text variant was read there.
    private class Slot {
        var seen = 0
        val variants = HashMap<String, Int>()
        /**
         * Every slot is created with one variant, so the maximum always exists; on a tie, the
         * first in HashMap order wins.
         */
        fun top(): String = variants.maxByOrNull { it.value }!!.key
    }

    private val slots = ArrayList<Slot>()

    fun addFrame(raw: List<String>) {
        val lines = raw.map { it.trim() }.filterNot { isNoise(it) }
        if (lines.isEmpty()) return
        // Find the slot offset where this frame's lines line up best with what was seen so far.
        var bestOffset = -1
        var bestMatches = 0
        // Offsets only start inside the existing slots, so a frame can run past the end. For
        // example, slots A,B,C and a frame B,C,D match twice at offset 1, and D becomes a new
        // fourth slot.
        for (off in 0 until slots.size) {
            var m = 0
            for (i in lines.indices) {
                val s = slots.getOrNull(off + i) ?: break
                if (similar(s.top(), lines[i])) m++
            }
            // The strict comparison keeps the earliest offset on ties.
            if (m > bestMatches) { bestMatches = m; bestOffset = off }
        }
        if (bestMatches == 0) {
            // No overlap: only start new slots if empty so far or the frame has enough lines.
            if (slots.isEmpty() || lines.size >= 2) {
                for (l in lines) {
                    val s = Slot(); s.variants[l] = 1; s.seen = 1; slots.add(s)
                }
            }
            return
        }
        for (i in lines.indices) {
            val idx = bestOffset + i
            if (idx < slots.size) {
                val s = slots[idx]
                s.variants[lines[i]] = (s.variants[lines[i]] ?: 0) + 1
                s.seen++
            } else {
                val s = Slot(); s.variants[lines[i]] = 1; s.seen = 1; slots.add(s)
            }
        }
    }

    /**
     * The default of 2 hides lines read in only one frame.
     */
    fun text(minSeen: Int = 2): String =
        slots.filter { it.seen >= minSeen }.joinToString("\n") { it.top() }

    fun reset() { slots.clear() }

    companion object {
        private val NOISE = setOf(
            "informations","information","repondre","annuler","suivant","99suivant",
            "retour","options","menu","ok","valider","quitter","effacer"
        )
        fun key(s: String): String = unaccent(s).lowercase().filter { it.isLetterOrDigit() }
        fun isNoise(s: String): Boolean {
            val k = key(s)
            // Keys shorter than two characters count as noise, as do footer labels such as a "99"
            // prefix followed by "suiv".
            return k.length < 2 || k in NOISE || (k.startsWith("99") && k.contains("suiv"))
        }
        // Levenshtein edit distance.
        fun lev(a: String, b: String): Int {
            if (a == b) return 0
            var prev = IntArray(b.length + 1) { it }
            for (i in 1..a.length) {
                val cur = IntArray(b.length + 1); cur[0] = i
                for (j in 1..b.length) {
                    val c = if (a[i - 1] == b[j - 1]) 0 else 1
                    cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + c)
                }
                prev = cur
            }
            return prev[b.length]
        }
        fun similar(a: String, b: String): Boolean {
            val ka = key(a); val kb = key(b)
            if (ka.isEmpty() || kb.isEmpty()) return false
            if (ka == kb) return true
            val m = maxOf(ka.length, kb.length)
            // Keys under five characters must match exactly. With a longest key of 16, up to
            // 16/8+1 = 3 edits are tolerated.
            return m >= 5 && lev(ka, kb) <= m / 8 + 1
        }
    }
}
