/*
 * Tests the manager's storage and hashing parts through node ids rather than set results: stream
 * round trips, ids that stay valid and unique across storage growth, one node per (variable, low,
 * high) triple, the lossy operation cache, and the debug view. Nodes come from makeSingleTuple on
 * the manager m.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.makeSingleTuple
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.one
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.zero
import com.intellij.rml.dfa.impl.bdd.BddNodeDataStorage.Companion.writeToStream
import com.intellij.rml.dfa.utils.Cancellation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class BddManagerTest {
  private val m = BddManager()
  private val never = Cancellation { }

  @Test
  fun storageRoundTripsThroughStream() {
    // Variables 0 and 1 take stored nodes; variable 2, with two terminal children, takes none.
    val node = m.makeSingleTuple(0, 3, 2)
    val bytes = ByteArrayOutputStream()
    m.nodeDataStorage.writeToStream(2, DataOutputStream(bytes))
    val read = BddNodeDataStorage.readFromStream(2, DataInputStream(ByteArrayInputStream(bytes.toByteArray())))
    assertEquals(m.nodeDataStorage.dereferenceNodeData(node), read.dereferenceNodeData(node))
    // The root's low child tests variable 1, as the top bit of 2 in three bits is 0.
    val low = read.dereferenceNodeData(node).low
    assertEquals(m.nodeDataStorage.dereferenceNodeData(low), read.dereferenceNodeData(low))
  }

  @Test
  fun nodesStayReadableAndUniqueAfterGrowth() {
    val firstCapacity = m.nodeDataStorage.capacity
    // A thousand 12-bit values, spaced by 3 up to 2997, outgrow the first capacity.
    val sets = (0 until 1000).map { m.makeSingleTuple(0, 12, it * 3) }
    assertTrue(m.nodeDataStorage.capacity > firstCapacity)
    for ((i, set) in sets.withIndex()) {
      assertEquals(listOf(i * 3), set.getNTuples(m, intArrayOf(0), intArrayOf(12), intArrayOf(4095), -1).map { it[0] })
      // Building the tuple again must find its node in the rehashed table, not add another.
      assertEquals(set, m.makeSingleTuple(0, 12, i * 3))
    }
    val union = sets.fold(zero) { all, set -> all.unite(m, set, never) }
    assertEquals(union, sets.reversed().fold(zero) { all, set -> set.unite(m, all, never) })
    assertEquals(1000, union.getNumOfTuples(m, intArrayOf(0), intArrayOf(12), intArrayOf(4095)))
    // The empty storage grows to one slot, so the first stored node fits.
    val first = BddNodeDataStorage.indexToNode(0)
    val grown = BddNodeDataStorage.EMPTY.copyGrow()
    grown.storeNodeData(first, m.nodeDataStorage.dereferenceNodeData(first))
    assertEquals(m.nodeDataStorage.dereferenceNodeData(first), grown.dereferenceNodeData(first))
  }

  @Test
  fun uniqueTableKeepsOneNodePerTriple() {
    val low = m.makeSingleTuple(1, 2, 1)
    val high = m.makeSingleTuple(1, 2, 2)
    val node = m.lookupNode(0, low, high)
    assertEquals(node, m.lookupNode(0, low, high))
    // Swapped children form another triple and so another node.
    assertNotEquals(node, m.lookupNode(0, high, low))
    assertEquals(low, m.lookupNode(0, low, low))
    assertEquals(BddNodeDataStorage.nodeForTerminalChildren(4, one), m.lookupNode(4, one, zero))
  }

  @Test
  fun opCacheAnswersOnlyForItsOwnKey() {
    // With 2 slots and factor 1 the table doubles after 3, 5 and 9 puts, reaching its 16-slot cap.
    val table = BddOpCacheTable(initialSize = 2, maxSize = 16, maxOpsFactor = 1f)
    for (key in 0 until 64) {
      table.put(key * 3L, key)
    }
    for (key in 0L until 192L) {
      val value = table.get(key)
      // A slot answers only for the key it holds; every other key gets -1.
      assertTrue(value == -1 || value * 3L == key, "key $key gave $value")
    }
    // 189 is the last key put and no growth follows, so 63 survives.
    assertEquals(63, table.get(189L))
  }

  @Test
  fun debugViewShowsVariableAndChildren() {
    // Value 1 in two bits: variable 0 is 0, so its low child tests variable 1.
    val node = m.makeSingleTuple(0, 2, 1)
    val view = m.nodeDataStorage.debugView(node) as BddNodeDebugView.NonTerminal
    assertEquals(0, view.variable)
    assertEquals(BddNodeDebugView.Terminal.Zero, view.high)
    val low = view.low as BddNodeDebugView.NonTerminal
    assertEquals(1, low.variable)
    assertEquals(BddNodeDebugView.Terminal.One, low.high)
    // Each node prints as id, variable, then low | high in parentheses.
    assertEquals("$node 0 (${low.node} 1 (zero | one) | zero)", view.toString())
    assertTrue(m.nodeDataStorage.debugView(m.makeSingleTuple(0, 10, 0)).toString().endsWith("... | zero) | zero) | zero) | zero) | zero) | zero) | zero) | zero)"))
  }
}
