package com.mivilin.transidentity

/** Mutable slot + score for a captured photo, shared between threads. */
class PhotoHolder {
    /**
     * Each field is volatile on its own; bytes and score are not updated together.
     */
    @Volatile var bytes: ByteArray? = null
    @Volatile var score: Int = 0
}
