/*
 * Turns a java.util.Random supplied by a subclass into a Kotlin Random by forwarding each call to
 * that delegate, so both APIs draw from one generator's state.
 */
package app.random

import kotlin.random.Random

/**
 * A special class that serves as a bridge between [Random] and a [java.util.Random] instance.
 */
abstract class JavaRandomBridge : Random() {
    abstract val delegate: java.util.Random

    /**
     * Draws a full 32-bit int from the delegate and keeps only its highest bitCount bits.
     */
    override fun nextBits(bitCount: Int): Int =
        delegate.nextInt().takeUpperBits(bitCount)

    override fun nextBoolean(): Boolean = delegate.nextBoolean()

    override fun nextBytes(array: ByteArray): ByteArray {
        delegate.nextBytes(array)
        return array
    }

    override fun nextDouble(): Double = delegate.nextDouble()

    override fun nextFloat(): Float = delegate.nextFloat()

    override fun nextInt(): Int = delegate.nextInt()

    override fun nextLong(): Long = delegate.nextLong()

    override fun nextInt(until: Int): Int = delegate.nextInt(until)
}
