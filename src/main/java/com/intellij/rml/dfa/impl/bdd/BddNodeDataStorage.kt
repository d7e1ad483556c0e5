/*
 * Holds the packed data of BDD nodes in a LongArray whose size is zero or a power of two, indexed
 * by node id minus 8194. Ids below 8194 are never stored. For the two terminals and for every node
 * whose children are both terminals, the data is computed from the id alone, which is what
 * dereferenceNodeData returns when the index is negative. Callers use isGrowingNeeded before
 * storing a new node and swap in copyGrow when the array is full. The stream helpers save and
 * restore the first size entries.
 */
package com.intellij.rml.dfa.impl.bdd

import java.io.DataInput
import java.io.DataOutput

@JvmInline
internal value class BddNodeDataStorage(private val array: LongArray){
  init {
    // Empty is the one allowed size that is not a power of two. copyGrow gives an empty array one
    // slot and doubles any other, so every other size stays a power of two.
    require(array.isEmpty() || array.size.isPowerOfTwo()) {"BddNodeDataStorage backing array must have size of power of two"}
  }

  internal val capacity: Int
    get() = array.size

  fun dereferenceNodeData(node: BddNode): BddNodeData {
    val index = nodeToIndex(node)
    if (index < 0) {
      return nodeDataForTerminalChildren(node)
    }
    return BddNodeData(array[index])
  }

  /**
   * Expects a stored node, with id at least 8194 and index below capacity; the slot is overwritten
   * in place.
   */
  internal fun storeNodeData(node: BddNode, data: BddNodeData) {
    val index = nodeToIndex(node)
    array[index] = data.rawLong
  }

  /**
   * True only for the first node just past the end, e.g. capacity 4 and node id 8198, which is
   * index 4.
   */
  internal fun isGrowingNeeded(node: BddNode): Boolean {
    val nextIndex = nodeToIndex(node)
    return nextIndex == array.size
  }

  internal fun copyGrow(): BddNodeDataStorage {
    // Doubles the capacity, or gives one slot when empty; existing entries keep their indices.
    val newArray = array.copyOf(maxOf(array.size shl 1, 1))
    return BddNodeDataStorage(newArray)
  }

  internal fun debugView(nodeId: Int): BddNodeDebugView = debugView(BddNode(nodeId))

  internal fun debugView(node: BddNode): BddNodeDebugView = bddNodeDebugView(node, this)

  companion object {
    val EMPTY = BddNodeDataStorage(LongArray(0))

    // 4096 variables times two child orders (low 0 and high 1, or low 1 and high 0), plus the two
    // terminals, gives 8194 ids.
    private const val TWO_TERMINALS = 2
    // nodes whose children are both terminals are not stored, their data is derived from the node id
    private const val NR_TERMINAL_CHILDREN_NODES =
      (BddNodeData.NR_ADDRESSABLE_VARS * TWO_TERMINALS) + TWO_TERMINALS

    fun nodeToIndex(node: BddNode): Int = node.id - NR_TERMINAL_CHILDREN_NODES
    fun indexToNode(index: Int): BddNode = BddNode(index + NR_TERMINAL_CHILDREN_NODES)

    // x = id - 2 holds the variable in its low 12 bits and the low child above them, and high is
    // the other terminal. For id 4103, x is 4101, which gives variable 5, low 1 and high 0.
    private fun nodeDataForTerminalChildren(node: BddNode): BddNodeData {
      val x = node.id - TWO_TERMINALS
      val lowId = (x shr BddNodeData.VAR_BITS)
      val highId = lowId xor 1
      return BddNodeData(x, BddNode(lowId), BddNode(highId))
    }

    // Only low is encoded, since high is implied as low xor 1; variable 5 with low 1 gives 5 +
    // 4096 + 2 = 4103.
    fun nodeForTerminalChildren(variable: Variable, low: BddNode): BddNode =
      BddNode(variable + (low.id shl BddNodeData.VAR_BITS) + TWO_TERMINALS)

    // Runs when the companion loads, so a bit-width change that breaks the id scheme fails at
    // startup. Ids 0 and 1 must decode to fixed data with children -1 and -2.
    init {
      val invalidNode1 = BddNode(-1)
      val invalidNode2 = BddNode(-2)
      val zeroData = BddNodeData(Int.MAX_VALUE - 1, invalidNode1, invalidNode2)
      val oneData = BddNodeData(Int.MAX_VALUE, invalidNode1, invalidNode2)

      for (nodeId in 0 until NR_TERMINAL_CHILDREN_NODES) {
        // check creation and retrieval is bijective for [0..NR_TERMINAL_CHILDREN_NODES)
        val node = BddNode(nodeId)
        val derivedNodeData = nodeDataForTerminalChildren(node)
        val (derivedVar, derivedLow, derivedHigh) = derivedNodeData
        when (node) {
          BddNode.zero -> check(derivedNodeData == zeroData) {"node: $node; derivedNodeData: $derivedNodeData; zeroData: $zeroData"}
          BddNode.one -> check(derivedNodeData == oneData) {"node: $node; derivedNodeData: $derivedNodeData; oneData: $oneData"}
          else -> check(BddNode.areBothTerminal(derivedLow, derivedHigh)) {"node: $node; derivedNodeData: $derivedNodeData"}
        }
        val derivedNode = nodeForTerminalChildren(derivedVar, derivedLow)
        check(node == derivedNode) {"node: $node; derivedNodeData: $derivedNodeData; derivedNode: $derivedNode"}
      }
    }

    fun BddNodeDataStorage.writeToStream(size: NodeStorageSize, stream: DataOutput) {
      require(size <= array.size) {"size: $size; array.size: ${array.size}"}
      for (i in 0 until size) {
        stream.writeLong(array[i])
      }
    }

    fun readFromStream(size: NodeStorageSize, stream: DataInput): BddNodeDataStorage {
      // Only the first size slots are filled and the rest stay 0; the length must be zero or a
      // power of two to pass the init require.
      val arraySize = size.nextPowerOfTwo()
      val array = LongArray(arraySize)
      for (i in 0 until size) {
        array[i] = stream.readLong()
      }
      return BddNodeDataStorage(array)
    }
  }



}
