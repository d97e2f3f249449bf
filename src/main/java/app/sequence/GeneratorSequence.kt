/*
 * A lazy sequence whose first element comes from source and each later one from transform applied
 * to the previous, ending at the first null.
 */
package app.sequence

internal class GeneratorSequence<T : Any>(private val source: () -> T?, private val transform: (T) -> T?) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var value: T? = null
        var state = STATE_INIT

        private fun calcNext(): Unit {
            value = if (state == STATE_INIT) source() else transform(value!!)
            state = if (value == null) STATE_DONE else STATE_READY
        }

        override fun hasNext(): Boolean {
            // calcNext runs only in the negative states (INIT or SHIFT), so repeated hasNext calls
            // never advance past an unread value.
            if (state < STATE_DONE) calcNext()
            return state == STATE_READY
        }

        override fun next(): T {
            if (state < STATE_DONE) calcNext()
            if (state == STATE_DONE) throw NoSuchElementException()
            val result = value as T
            // SHIFT marks the value as consumed, so the next hasNext or next call computes its
            // successor.
            state = STATE_SHIFT
            return result
        }
    }

    companion object {
        private const val STATE_INIT = -2
        private const val STATE_DONE = 0
        private const val STATE_READY = 1
        private const val STATE_SHIFT = -1
    }
}
