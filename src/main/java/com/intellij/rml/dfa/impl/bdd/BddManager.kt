package com.intellij.rml.dfa.impl.bdd

/**
 * Owns the nodes of one family of BDDs: their data storage, the unique table that keeps each
 * (variable, low, high) triple in a single node, and the caches of the node operations.
 */
class BddManager {
  internal var nodeDataStorage: BddNodeDataStorage = BddNodeDataStorage(LongArray(INITIAL_CAPACITY))
    private set

  // Node ids by slot, 0 for a free slot: stored ids start at indexToNode(0), far above 0. The
  // table is kept at twice the storage capacity, so it is never more than half full.
  private var uniqueTable = IntArray(INITIAL_CAPACITY * 2)
  private var nodeCount = 0

  internal val opComplementCache = newOpCache()
  internal val opUniteCache = newOpCache()
  internal val opSubCache = newOpCache()
  internal val opIntersectCache = newOpCache()
  internal val opExistsVarCache = newOpCache()
  internal val opExistsCache = newOpCache()
  internal val opRenameCache = newOpCache()
  internal val opRelprodCache = newOpCache()
  internal val opSupersetCache = newOpCache()

  internal var _operationsCnt: Long = 0

  internal fun lookupNode(variable: Variable, low: BddNode, high: BddNode): BddNode {
    if (low == high) {
      return low
    }
    if (BddNode.areBothTerminal(low, high)) {
      return BddNodeDataStorage.nodeForTerminalChildren(variable, low)
    }
    val data = BddNodeData(variable, low, high)
    var slot = findSlot(data)
    if (uniqueTable[slot] != 0) {
      return BddNode(uniqueTable[slot])
    }

    val node = BddNodeDataStorage.indexToNode(nodeCount)
    if (nodeDataStorage.isGrowingNeeded(node)) {
      // The old storage is left as it is, for the operations still reading it.
      nodeDataStorage = nodeDataStorage.copyGrow()
      uniqueTable = IntArray(nodeDataStorage.capacity * 2)
      for (index in 0 until nodeCount) {
        val stored = BddNodeDataStorage.indexToNode(index)
        uniqueTable[findSlot(nodeDataStorage.dereferenceNodeData(stored))] = stored.id
      }
      slot = findSlot(data)
    }
    nodeDataStorage.storeNodeData(node, data)
    uniqueTable[slot] = node.id
    nodeCount++
    return node
  }

  /**
   * The slot of the node that holds data, or else the free slot where such a node goes.
   */
  private fun findSlot(data: BddNodeData): Int {
    var slot = mixBits(data.asHashKey()).toInt() and (uniqueTable.size - 1)
    while (uniqueTable[slot] != 0 && nodeDataStorage.dereferenceNodeData(BddNode(uniqueTable[slot])) != data) {
      slot = (slot + 1) and (uniqueTable.size - 1)
    }
    return slot
  }

  private companion object {
    const val INITIAL_CAPACITY = 1 shl 10
    const val OP_CACHE_INITIAL_SIZE = 1 shl 10
    const val OP_CACHE_MAX_SIZE = 1 shl 18
    const val OP_CACHE_MAX_OPS_FACTOR = 2f

    fun newOpCache() = BddOpCache(OP_CACHE_INITIAL_SIZE, OP_CACHE_MAX_SIZE, OP_CACHE_MAX_OPS_FACTOR)
  }
}
