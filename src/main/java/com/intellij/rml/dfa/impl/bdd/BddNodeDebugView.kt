package com.intellij.rml.dfa.impl.bdd

private const val TO_STRING_EAGER_DEPTH = 8

//region BddNode debug views

internal fun bddNodeDebugView(node: BddNode, storage: BddNodeDataStorage): BddNodeDebugView = when (node) {
  BddNode.zero -> BddNodeDebugView.Terminal.Zero
  BddNode.one -> BddNodeDebugView.Terminal.One
  else -> BddNodeDebugView.NonTerminal(node, storage)
}
//endregion
