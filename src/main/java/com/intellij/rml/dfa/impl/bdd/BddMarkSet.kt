package com.intellij.rml.dfa.impl.bdd

import java.util.BitSet

/**
 * The nodes a walk from root has visited. A child's id is always below its parent's, so ids up to
 * the root's are enough.
 */
internal class BddMarkSet(root: BddNode) {
  private val marks = BitSet(root.id + 1)

  /**
   * True when node was marked before; otherwise marks it and answers false. Terminals count as
   * marked from the start.
   */
  fun markSeen(node: BddNode): Boolean {
    if (BddNode.isTerminal(node) || marks.get(node.id)) {
      return true
    }
    marks.set(node.id)
    return false
  }
}
