/*
 * Supplies the current wall-clock time, read from the system clock.
 */
package app.storage

object Clock {
    /**
     * Lets Java code call this as a static method; the value is epoch milliseconds.
     */
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
