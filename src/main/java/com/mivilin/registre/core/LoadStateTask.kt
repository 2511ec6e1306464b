/*
 * Wraps a block as a callable object that returns the block's result.
 */
package com.mivilin.registre.core

class LoadStateTask(private val block: () -> Any?) : () -> Any? {
    override fun invoke(): Any? = block()
}
