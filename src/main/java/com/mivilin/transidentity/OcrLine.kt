package com.mivilin.transidentity

/**
 * Une ligne lue par l'OCR et sa place dans l'image, en pixels. left and top are -1 for a line
 * that came without a bounding box; h is its height, 0 when unknown.
 */
data class OcrLine(val text: String, val left: Int, val top: Int, val h: Int = 0) {
    /** Centre vertical, which Layout uses to group the lines of one row. */
    val cy: Int get() = top + h / 2
}
