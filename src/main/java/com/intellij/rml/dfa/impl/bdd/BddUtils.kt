package com.intellij.rml.dfa.impl.bdd

internal typealias Variable = Int
internal typealias CacheKey = Long
internal typealias HashKey = Long
internal typealias NodeStorageSize = Int

internal fun Int.isPowerOfTwo(): Boolean = this > 0 && (this and (this - 1)) == 0

/**
 * The smallest power of two not below this: 5 gives 8, 8 gives 8, and 0 gives 1.
 */
internal fun Int.nextPowerOfTwo(): Int = if (this <= 1) 1 else Integer.highestOneBit(this - 1) shl 1

/**
 * Marks the statistics code inside an operation; the block just runs.
 */
internal inline fun statCounter(block: () -> Unit) {
  block()
}
