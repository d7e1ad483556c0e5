package com.intellij.rml.dfa.impl.bdd

private const val TO_STRING_EAGER_DEPTH = 8

//region BddNode debug views

internal fun bddNodeDebugView(node: BddNode, storage: BddNodeDataStorage): BddNodeDebugView = when (node) {
  BddNode.zero -> BddNodeDebugView.Terminal.Zero
  BddNode.one -> BddNodeDebugView.Terminal.One
  else -> BddNodeDebugView.NonTerminal(node, storage)
}
//endregion

/**
 * A node as a debugger shows it: its variable and its children, read from storage.
 */
internal sealed class BddNodeDebugView {
  // Below depth levels a node shows only its id.
  abstract fun toString(depth: Int): String

  override fun toString(): String = toString(TO_STRING_EAGER_DEPTH)

  sealed class Terminal : BddNodeDebugView() {
    object Zero : Terminal() {
      override fun toString(depth: Int): String = "zero"
    }

    object One : Terminal() {
      override fun toString(depth: Int): String = "one"
    }
  }

  class NonTerminal(val node: BddNode, private val storage: BddNodeDataStorage) : BddNodeDebugView() {
    val variable: Variable
      get() = storage.dereferenceNodeData(node).variable
    val low: BddNodeDebugView
      get() = bddNodeDebugView(storage.dereferenceNodeData(node).low, storage)
    val high: BddNodeDebugView
      get() = bddNodeDebugView(storage.dereferenceNodeData(node).high, storage)

    override fun toString(depth: Int): String =
      if (depth <= 0) {
        "$node ..."
      }
      else {
        "$node $variable (${low.toString(depth - 1)} | ${high.toString(depth - 1)})"
      }
  }
}
