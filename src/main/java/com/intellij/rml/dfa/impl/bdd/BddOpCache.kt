/*
 * Memoizes results of BDD operations. Each overload packs its node and variable arguments into one
 * Long key, mixKey scrambles that key, and BddOpCacheTable maps the mixed key to a result node id.
 * On a miss, memoize checks for cancellation, runs compute and stores the result, so a recursive
 * compute fills the cache as it returns. Keys use the BddNodeData field widths: 26 bits per node
 * and 12 per variable.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.rml.dfa.impl.bdd.BddNodeData.Companion.NODE_BITS
import com.intellij.rml.dfa.impl.bdd.BddNodeData.Companion.NODE_MASK
import com.intellij.rml.dfa.impl.bdd.BddNodeData.Companion.VAR_BITS
import com.intellij.rml.dfa.impl.bdd.BddNodeData.Companion.VAR_MASK
import com.intellij.rml.dfa.utils.Cancellation

@JvmInline
internal value class BddOpCache(private val table: BddOpCacheTable) {
  constructor(initialSize: Int, maxSize: Int, maxOpsFactor: Float) :
    this(BddOpCacheTable(initialSize = initialSize, maxSize = maxSize, maxOpsFactor = maxOpsFactor))

  /**
   * node1 goes in bits 0..25 and node2 in bits 26..51; nodes 3 and 5 give 3 or (5 shl 26) =
   * 335544323.
   */
  internal fun cached(node1: BddNode, node2: BddNode, cancellation: Cancellation, compute: () -> BddNode): BddNode {
    val cacheKey = encodeKey(node1, node2)
    return memoize(cacheKey, cancellation, compute)
  }

  /**
   * The variable goes in bits 52..63, above both nodes.
   */
  internal fun cached(node1: BddNode, node2: BddNode, variable: Variable, cancellation: Cancellation, compute: () -> BddNode): BddNode {
    val cacheKey = encodeKey(node1, node2, variable)
    return memoize(cacheKey, cancellation, compute)
  }

  /**
   * The node goes in bits 0..25 and var1 and var2 in bits 26..49, while the var3 bits stay 0.
   */
  internal fun cached(node: BddNode, var1: Variable, var2: Variable, cancellation: Cancellation, compute: () -> BddNode): BddNode {
    val cacheKey = encodeKey(node, var1, var2)
    return memoize(cacheKey, cancellation, compute)
  }

  internal fun cached(node: BddNode, var1: Variable, var2: Variable, var3: Variable, cancellation: Cancellation, compute: () -> BddNode): BddNode {
    val cacheKey = encodeKey(node, var1, var2, var3)
    return memoize(cacheKey, cancellation, compute)
  }

  private fun memoize(cacheKey: CacheKey, cancellation: Cancellation, compute: () -> BddNode): BddNode {
    val mixKey = cacheKey.mixKey()

    val resultId = table.get(mixKey)
    // -1 means the key is not cached yet
    if (resultId != -1) {
      return BddNode(resultId)
    }

    // Reached only on a miss, so hits return without checking for cancellation.
    cancellation.checkCancelled()

    // If compute throws, nothing is put for this key.
    val result = compute()
    // The id is stored only after compute returns, so entries from nested cached calls inside
    // compute are stored before this one.
    table.put(mixKey, result.id)
    return result
  }

  companion object {
    private const val NODE1_SHIFT = 0
    private const val NODE2_SHIFT = NODE1_SHIFT + NODE_BITS
    /**
     * Variable keys reuse node2's range, with var1 in bits 26..37, var2 in bits 38..49 and var3 in
     * bits 50..61, because that layout has no node2.
     */
    private const val VAR1_SHIFT = NODE2_SHIFT
    private const val VAR2_SHIFT = VAR1_SHIFT + VAR_BITS
    private const val VAR3_SHIFT = VAR2_SHIFT + VAR_BITS
    private const val NODE_VAR_SHIFT = NODE2_SHIFT + NODE_BITS

    /**
     * var2 and var3 overlap node2 and are not checked against it, since no encoder here puts
     * them in one key.
     */
    init {
      val var1MaskShift = VAR_MASK shl VAR1_SHIFT
      val var2MaskShift = VAR_MASK shl VAR2_SHIFT
      val node1MaskShift = NODE_MASK shl NODE1_SHIFT
      val node2MaskShift = NODE_MASK shl NODE2_SHIFT
      check(node1MaskShift and node2MaskShift == 0L)
      check(node1MaskShift and var1MaskShift == 0L)
      check(var1MaskShift and var2MaskShift == 0L)
      check(var2MaskShift and node1MaskShift == 0L)
      // var3 occupies bits 50..61 and is checked against every other field that a variable key
      // uses.
      check(VAR_MASK shl VAR3_SHIFT and (node1MaskShift or var1MaskShift or var2MaskShift) == 0L)
    }

    private fun encodeKey(node: BddNode, var1: Variable, var2: Variable = 0, var3: Variable = 0): CacheKey {
      return ((node.id.toLong() and NODE_MASK) shl NODE1_SHIFT) or
             ((var1.toLong() and VAR_MASK) shl VAR1_SHIFT) or
             ((var2.toLong() and VAR_MASK) shl VAR2_SHIFT) or
             ((var3.toLong() and VAR_MASK) shl VAR3_SHIFT)
    }

    private fun encodeKey(node1: BddNode, node2: BddNode): CacheKey {
      return ((node1.id.toLong() and NODE_MASK) shl NODE1_SHIFT) or
             ((node2.id.toLong() and NODE_MASK) shl NODE2_SHIFT)
    }

    private fun encodeKey(node1: BddNode, node2: BddNode, variable: Variable): CacheKey {
      return ((node1.id.toLong() and NODE_MASK) shl NODE1_SHIFT) or
             ((node2.id.toLong() and NODE_MASK) shl NODE2_SHIFT) or
             ((variable.toLong() and VAR_MASK) shl NODE_VAR_SHIFT)
    }

    fun CacheKey.mixKey(): HashKey {
      var k = this
      // Shifting by 26 folds node2, or the variable fields, onto node1's bits, and the shift by 12
      // folds again, so every field reaches the low bits before mixBits.
      k = k xor (k ushr NODE2_SHIFT)
      k = k xor (k ushr VAR_BITS)
      return mixBits(k)
    }
  }
}
