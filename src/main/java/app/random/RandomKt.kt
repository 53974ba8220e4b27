/*
 * Helpers for random ranges: the check functions reject empty half-open ranges with one shared
 * message, and takeUpperBits supplies JavaRandomBridge.nextBits.
 */
package app.random

internal fun checkIntRange(from: Int, until: Int) {
    require(until > from) { formatEmptyRangeMessage(from, until) }
}

internal fun checkLongRange(from: Long, until: Long) {
    require(until > from) { formatEmptyRangeMessage(from, until) }
}

internal fun checkDoubleRange(from: Double, until: Double) {
    require(until > from) { formatEmptyRangeMessage(from, until) }
}

internal fun formatEmptyRangeMessage(from: Any, until: Any): String =
    "Random range is empty: [$from, $until)."

internal fun floorLog2(value: Int): Int = 31 - value.countLeadingZeroBits()

/**
 * The mask is all ones for bitCount 1..32 and zero for 0, so bitCount 8 gives 0..255 and bitCount
 * 0 gives 0.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)
