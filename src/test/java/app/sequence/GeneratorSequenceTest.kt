/*
 * Checks that GeneratorSequence yields the seed and its successors until the first null. Once the
 * end is reached, next throws NoSuchElementException.
 */
package app.sequence

import org.junit.Assert.assertEquals
import org.junit.Test

class GeneratorSequenceTest {
    @Test(expected = NoSuchElementException::class)
    fun endsAtFirstNullAndNextPastEndThrows() {
        val iterator = GeneratorSequence({ 1 }, { if (it < 3) it + 1 else null }).iterator()
        // asSequence wraps this same iterator, so toList drains it: 1, then 2, then 3, and the
        // step from 3 returns null.
        assertEquals(listOf(1, 2, 3), iterator.asSequence().toList())
        iterator.next()
    }
}
