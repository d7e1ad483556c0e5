package com.intellij.rml.dfa.impl.bdd

/**
 * A lossy map from hash keys to node ids: each key has one slot, taken from its low bits, and a put
 * overwrites whatever the slot held. The whole key is kept, so a get answers only for the key
 * that was stored.
 */
internal class BddOpCacheTable(initialSize: Int, private val maxSize: Int, private val maxOpsFactor: Float) {
  private var keys = LongArray(initialSize)
  // -1 marks a free slot, as node ids are never negative.
  private var values = IntArray(initialSize) { -1 }
  private var putsSinceGrowth = 0

  fun get(key: HashKey): Int {
    val slot = slotOf(key)
    return if (keys[slot] == key) values[slot] else -1
  }

  fun put(key: HashKey, value: Int) {
    store(key, value)
    // A table that is overwritten often is too small for the work at hand.
    if (++putsSinceGrowth > maxOpsFactor * keys.size && keys.size < maxSize) {
      grow()
    }
  }

  private fun slotOf(key: HashKey): Int = key.toInt() and (keys.size - 1)

  private fun store(key: HashKey, value: Int) {
    val slot = slotOf(key)
    keys[slot] = key
    values[slot] = value
  }

  private fun grow() {
    val oldKeys = keys
    val oldValues = values
    keys = LongArray(oldKeys.size shl 1)
    values = IntArray(keys.size) { -1 }
    for (i in oldKeys.indices) {
      if (oldValues[i] != -1) {
        store(oldKeys[i], oldValues[i])
      }
    }
    putsSinceGrowth = 0
  }
}

/**
 * Spreads every bit of key over the result. Each step, an xor with a right shift or a product with
 * an odd constant, can be undone, so distinct keys stay distinct.
 */
internal fun mixBits(key: Long): HashKey {
  var k = key
  k = (k xor (k ushr 33)) * 0xff51afd7ed558ccdUL.toLong()
  k = (k xor (k ushr 33)) * 0xc4ceb9fe1a85ec53UL.toLong()
  return k xor (k ushr 33)
}
