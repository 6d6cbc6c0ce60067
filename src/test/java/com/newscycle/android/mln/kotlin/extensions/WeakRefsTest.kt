/*
 * Checks that the weak-reference delegates stop holding a referent once nothing else does: a plain
 * delegate then reads as null, and a checked one throws IllegalStateException.
 */
package com.newscycle.android.mln.kotlin.extensions

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class WeakRefsTest {
    private var held: Any? by WeakRef()

    /**
     * Tries up to 20 times, with a collection and a 10 ms wait between tries, because one gc call
     * is not bound to clear a weak reference.
     */
    private fun collect(gone: () -> Boolean) {
        repeat(20) {
            if (gone()) return
            System.gc()
            Thread.sleep(10)
        }
    }

    @Test
    fun delegatesLetGoOfTheirReferents() {
        val kept = Any()
        held = kept
        assertSame(kept, held)
        held = Any()
        collect { held == null }
        assertNull(held)

        val checked by CheckedWeakRef(Any())
        collect { runCatching { checked }.isFailure }
        assertThrows(IllegalStateException::class.java) { checked }
    }
}
