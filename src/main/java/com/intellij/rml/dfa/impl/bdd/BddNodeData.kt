/*
 * Packs one BDD node's variable and its low and high child ids into a single Long. The variable
 * sits in bits 0..11, low in bits 12..37 and high in bits 38..63, which fills all 64 bits. The
 * getters shift and mask each field back out, and the companion init blocks check at class load
 * that the fields do not overlap.
 */
package com.intellij.rml.dfa.impl.bdd

@JvmInline
internal value class BddNodeData(val rawLong: Long) {
  /**
   * Each field is masked to its width before shifting, so a value that is too wide wraps: a
   * variable of 4097 is stored as 1.
   */
  constructor(variable: Variable, low: BddNode, high: BddNode) : this(
    ((variable.toLong() and VAR_MASK) shl VAR_SHIFT) or
    ((low.id.toLong() and NODE_MASK) shl LOW_SHIFT) or
    ((high.id.toLong() and NODE_MASK) shl HIGH_SHIFT)
  )

  val variable: Variable
    get() = ((rawLong ushr VAR_SHIFT) and VAR_MASK).toInt()
  val low: BddNode
    get() = BddNode(((rawLong ushr LOW_SHIFT) and NODE_MASK).toInt())
  val high: BddNode
    get() = BddNode(((rawLong ushr HIGH_SHIFT) and NODE_MASK).toInt())

  operator fun component1(): Variable = variable
  operator fun component2(): BddNode = low
  operator fun component3(): BddNode = high

  /**
   * The shifts fold the low and high ids down onto the bottom bits, so all three fields affect the
   * low part of the key.
   */
  fun asHashKey(): Long = rawLong xor (rawLong ushr LOW_SHIFT) xor (rawLong ushr HIGH_SHIFT)

  override fun toString(): String = "$variable ($low | $high)"

  companion object {
    const val VAR_BITS = 12
    const val NODE_BITS = 26

    private const val TOTAL_BITS = 64
    private const val VAR_SHIFT = 0
    private const val LOW_SHIFT = VAR_SHIFT + VAR_BITS
    private const val HIGH_SHIFT = LOW_SHIFT + NODE_BITS

    const val VAR_MASK: Long = (1L shl VAR_BITS) - 1
    const val NODE_MASK: Long = (1L shl NODE_BITS) - 1


    init {
      // the variable, low and high fields must not overlap
      val varMaskShift = VAR_MASK shl VAR_SHIFT
      val lowMaskShift = NODE_MASK shl LOW_SHIFT
      val highMaskShift = NODE_MASK shl HIGH_SHIFT
      check(varMaskShift and lowMaskShift == 0L)
      check(lowMaskShift and highMaskShift == 0L)
      check(highMaskShift and varMaskShift == 0L)
    }

    const val NR_ADDRESSABLE_NODES = 1 shl NODE_BITS
    const val NR_ADDRESSABLE_VARS = 1 shl VAR_BITS

    init {
      check(NR_ADDRESSABLE_NODES.isPowerOfTwo()) { "derived constant, do not change" }
      check(NR_ADDRESSABLE_VARS.isPowerOfTwo()) { "derived constant, do not change" }
    }
  }
}
