/*
 * Tests BddNode's set operations on small relations of pairs (x, y), each a 3-bit component, by
 * reading results back as tuples or value sets and comparing them with lists traced by hand. Most
 * tests start from edge, the graph {(0,1), (1,2), (2,3), (2,5)}. The helpers pairs, tuples and
 * values build and read sets on the shared start variables, lengths and limits. Failing cases are
 * checked by exception type and message text, and cancellation by an exception thrown from the
 * Cancellation.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.rml.dfa.impl.BDDException
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.ATTR_COMPLETE_SET
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.makeEquals
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.makeLess
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.makeSingleTuple
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.one
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.zero
import com.intellij.rml.dfa.utils.Cancellation
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// Pairs (x, y) of 3-bit components: x on variables 0..2, y on 3..5. Values stay below LIMIT, so the
// all-ones value 7 is never a member.
private val PAIR = intArrayOf(0, 3)
private val LENGTHS = intArrayOf(3, 3)
/**
 * Exclusive bound per component when reading back, so values 0..5 are read.
 */
private val LIMITS = intArrayOf(6, 6)

class BddNodeTest {
  private val m = BddManager()
  private val never = Cancellation { }

  private fun pairs(vararg values: Pair<Int, Int>): BddNode =
    values.fold(zero) { set, (x, y) -> set.addTuple(m, PAIR, LENGTHS, intArrayOf(x, y)) }

  // n caps the tuples listed: 1 gives the first, -1 gives all.
  private fun tuples(node: BddNode, starts: IntArray = PAIR, n: Int = -1): List<List<Int>> =
    node.getNTuples(m, starts, IntArray(starts.size) { 3 }, IntArray(starts.size) { 6 }, n).map { it.toList() }

  // Reads one 3-bit component from variable start with limit 8, so 7 can appear too.
  private fun values(node: BddNode, start: Int = 0): Set<Int> =
    node.getNTuples(m, intArrayOf(start), intArrayOf(3), intArrayOf(8), -1).map { it[0] }.toSet()

  private val edge = pairs(0 to 1, 1 to 2, 2 to 3, 2 to 5)

  @Test
  fun buildsSetsFromTuples() {
    assertEquals(listOf(listOf(2, 5)), tuples(m.makeSingleTuple(PAIR, LENGTHS, intArrayOf(2, 5))))
    assertEquals(setOf(2), values(m.makeSingleTuple(0, 3, 2)))
    assertEquals(listOf(listOf(2, 5), listOf(4, 1)), tuples(m.makeSingleTuple(PAIR, LENGTHS, intArrayOf(2, 5)).addTuple(m, PAIR, LENGTHS, intArrayOf(4, 1))))
    // Over the one-bit variables 0 and 1, makeEquals keeps the pairs whose bits agree.
    assertEquals(setOf(listOf(0, 0), listOf(1, 1)),
                 m.makeEquals(1, 0).getNTuples(m, intArrayOf(0, 1), intArrayOf(1, 1), intArrayOf(2, 2), -1).map { it.toList() }.toSet())
    // Below 5 with false, up to 5 inclusive with true.
    assertEquals((0..4).toSet(), values(m.makeLess(0, 3, 5, false)))
    assertEquals((0..5).toSet(), values(m.makeLess(0, 3, 5, true)))
  }

  @Test
  fun setAlgebra() {
    // a = {0..3} without 0 = {1, 2, 3}; b = {3, 4}.
    val a = m.makeLess(0, 3, 4, false).subtract(m, m.makeSingleTuple(0, 3, 0), never)
    val b = m.makeSingleTuple(0, 3, 3).unite(m, m.makeSingleTuple(0, 3, 4), never)
    assertEquals(setOf(1, 2, 3), values(a))
    assertEquals(setOf(1, 2, 3, 4), values(a.unite(m, b, never)))
    assertEquals(setOf(3), values(a.intersect(m, b, never)))
    assertEquals(setOf(1, 2), values(a.subtract(m, b, never)))
    // The complement is taken over all eight 3-bit values, so 6 and 7 appear too.
    assertEquals(setOf(0, 4, 5, 6, 7), values(a.complement(m, never)))
    assertTrue(a.superset(m, a.subtract(m, b, never), never))
    // 1 is only in a and 4 only in b, so neither contains the other.
    assertFalse(a.superset(m, b, never))
    assertFalse(b.superset(m, a, never))
  }

  @Test
  fun quantifies() {
    // Removing y leaves the x values with an outgoing edge: 0, 1 and 2.
    assertEquals(setOf(0, 1, 2), values(edge.exists(m, 3, 3, never)))
    // Variable 5 is y's lowest bit, so each y pairs with its neighbour that differs there.
    assertEquals(listOf(listOf(0, 0), listOf(0, 1), listOf(1, 2), listOf(1, 3), listOf(2, 2), listOf(2, 3), listOf(2, 4), listOf(2, 5)),
                 tuples(edge.exists(m, 5, never)))
    // edge(y, z) on variables 3..5 and 6..8, joined with edge(x, y) on y.
    val next = edge.rename(m, 3, 3, 3, never).rename(m, 0, 3, 3, never)
    // 0 to 1 to 2, 1 to 2 to 3 and 1 to 2 to 5; paths from 2 stop, as 3 and 5 have no edges out.
    val twoSteps = listOf(listOf(0, 2), listOf(1, 3), listOf(1, 5))
    assertEquals(twoSteps, tuples(edge.relprod(m, next, 3, 3, never), intArrayOf(0, 6)))
    assertEquals(twoSteps, tuples(next.relprod(m, edge, 3, 3, never), intArrayOf(0, 6)))
    // testVars on 3..5 is true for edge and false once y is quantified away.
    assertTrue(edge.testVars(m, 3, 3))
    assertFalse(edge.exists(m, 3, 3, never).testVars(m, 3, 3))
    // The same first variable with a shorter range keeps y's lowest bit.
    val y5 = m.makeSingleTuple(3, 3, 5)
    assertEquals(one, y5.exists(m, 3, 3, never))
    // Variables 3 and 4 go and variable 5 stays 1, so y is any odd value.
    assertEquals(setOf(1, 3, 5, 7), values(y5.exists(m, 3, 2, never), 3))
  }

  @Test
  fun renamesRangeByOffset() {
    // Offset 3 moves y onto 6..8, so reading at 0 and 6 gives edge back.
    val moved = edge.rename(m, 3, 3, 3, never)
    assertEquals(tuples(edge), tuples(moved, intArrayOf(0, 6)))
    assertFalse(moved.testVars(m, 3, 3))
    // The same first variable and offset over a shorter range move only y's top two bits.
    val y5 = m.makeSingleTuple(3, 3, 5)
    assertEquals(m.makeSingleTuple(0, 3, 5), y5.rename(m, 3, 3, -3, never))
    // 5 is 101: variables 3 and 4, holding 1 and 0, move to 0 and 1 as the 2-bit value 2, while
    // variable 5 stays 1.
    assertEquals(m.makeSingleTuple(0, 2, 2).intersect(m, m.makeSingleTuple(5, 1, 1), never), y5.rename(m, 3, 2, -3, never))
  }

  @Test
  fun readsTuplesBack() {
    val set = pairs(2 to 5, 4 to 1)
    assertEquals(listOf(listOf(2, 5), listOf(4, 1)), tuples(set))
    assertEquals(listOf(listOf(2, 5)), tuples(set, n = 1))
    // x = 2 leaves y free, which tuples reports as ATTR_COMPLETE_SET.
    assertEquals(listOf(listOf(2, ATTR_COMPLETE_SET)), tuples(m.makeSingleTuple(0, 3, 2), n = 3))
    // Per component, the values that occur: x in 0..2, y in {1, 2, 3, 5}.
    assertEquals(listOf(listOf(0, 1, 2), listOf(1, 2, 3, 5)), edge.getPossibleTuples(m, PAIR, LENGTHS, LIMITS).map { it.toList() })
    // x = 7 takes the all-high path to the stop node and is not listed; x paths into zero list nothing.
    assertEquals(listOf(listOf(2), listOf(1, 3)), pairs(2 to 1, 7 to 3).getPossibleTuples(m, PAIR, LENGTHS, intArrayOf(8, 8)).map { it.toList() })
    assertEquals(4, edge.getNumOfTuples(m, PAIR, LENGTHS, LIMITS))
    assertEquals(0, zero.getNumOfTuples(m, PAIR, LENGTHS, LIMITS))
  }

  @Test
  fun disjoinsBelowVariable() {
    val y5 = m.makeSingleTuple(3, 3, 5)
    val y1 = m.makeSingleTuple(3, 3, 1)
    // Below variable 3, x = 2 leads to the node for y = 5 and x = 4 to y = 1, listed in that
    // order.
    assertEquals(listOf(y5, y1), pairs(2 to 5, 4 to 1).disjoin(m, 3))
    // x = 2 and x = 3 leave every y: one is listed once, last.
    val open = pairs(4 to 1).unite(m, m.makeSingleTuple(0, 3, 2), never).unite(m, m.makeSingleTuple(0, 3, 3), never)
    assertEquals(listOf(y1, one), open.disjoin(m, 3))
  }

  @Test
  fun generatesCondition() {
    // Assignments are 6-bit numbers with variable 0 as the top bit, so variable v is bit 5 - v.
    fun bit(assignment: Int, variable: Int) = (assignment shr (5 - variable)) and 1 == 1
    fun holds(p: Predicate, assignment: Int): Boolean = when (p) {
      Predicate.ConstTrue -> true
      Predicate.ConstFalse -> false
      is Predicate.Var -> bit(assignment, p.variable) != p.negated
      is Predicate.And -> holds(p.left, assignment) && holds(p.right, assignment)
      is Predicate.Or -> holds(p.left, assignment) || holds(p.right, assignment)
      is Predicate.If -> if (bit(assignment, p.variable)) holds(p.then, assignment) else holds(p.otherwise, assignment)
    }
    for (set in listOf(edge, edge.complement(m, never), edge.exists(m, 3, 3, never), m.makeLess(0, 3, 5, true))) {
      val condition = set.generateCondition(m)
      // Each member (x, y) becomes x * 8 + y, matching bit.
      val members = tuples(set).map { (x, y) -> x shl 3 or y }
      // All assignments with both components below 6, the range tuples reads.
      val all = (0 until 64).filter { it shr 3 < 6 && it and 7 < 6 }
      // The condition must hold on the members and on nothing else.
      assertEquals(members, all.filter { holds(condition, it) })
    }
    assertEquals(Predicate.ConstTrue, one.generateCondition(m))
    assertEquals(Predicate.ConstFalse, zero.generateCondition(m))
  }

  @Test
  fun countsReachableNodes() {
    // {011, 101}: two nodes on variable 1 share the node on variable 2. Each edge into a terminal
    // counts once, so 3 + (1 + 3 + 1) + (1 + 0 + 1) = 8.
    val set = m.makeSingleTuple(0, 3, 3).unite(m, m.makeSingleTuple(0, 3, 5), never)
    assertEquals(8, set.countReachableNodes(m))
  }

  @Test
  fun addsOrder() {
    // From one, addOrder on the 2-bit components at 0 and 2 keeps the equal pairs 0..2, although
    // the limit 4 allows 3.
    val ordered = one.addOrder(m, intArrayOf(0, 2), intArrayOf(2, 2), 0, 3)
    assertEquals(listOf(listOf(0, 0), listOf(1, 1), listOf(2, 2)),
                 ordered.getNTuples(m, intArrayOf(0, 2), intArrayOf(2, 2), intArrayOf(4, 4), -1).map { it.toList() })
    // edge depends on variables 0..5, the order variables here, so addOrder refuses it.
    val error = assertFailsWith<BDDException> { edge.addOrder(m, PAIR, LENGTHS, 0, 3) }
    assertEquals("Node mustn't depend on order variables", error.message)
  }

  @Test
  fun migratesToAnotherManager() {
    // x on 0..2 and y on 4..6, so that x can grow by one variable.
    val starts = intArrayOf(0, 4)
    val set = m.makeSingleTuple(starts, LENGTHS, intArrayOf(2, 5)).addTuple(m, starts, LENGTHS, intArrayOf(1, 3))
    // Moves set into a fresh manager and reads it back with the given lengths.
    fun migrated(deltas: IntArray, lengths: IntArray): List<List<Int>> {
      val target = BddManager()
      return set.migrate(m, target, starts, LENGTHS, deltas, never)
        .getNTuples(target, starts, lengths, intArrayOf(6, 6), -1).map { it.toList() }
    }
    assertEquals(listOf(listOf(1, 3), listOf(2, 5)), migrated(intArrayOf(0, 0), LENGTHS))
    // Deltas 1 and 2 lengthen x to 4 bits and y to 5; the values stay.
    assertEquals(listOf(listOf(1, 3), listOf(2, 5)), migrated(intArrayOf(1, 2), intArrayOf(4, 5)))
    // x shrinks to 2 bits, which still hold its values 1 and 2.
    assertEquals(listOf(listOf(1, 3), listOf(2, 5)), migrated(intArrayOf(-1, 0), intArrayOf(2, 3)))
    // y in 2 bits cannot hold 5, so the migration fails.
    val error = assertFailsWith<BDDException> { migrated(intArrayOf(0, -1), intArrayOf(3, 2)) }
    assertEquals("Attribute is longer than the domain", error.message)
    // Into the same manager, migrating with these deltas gives back the same node.
    assertEquals(set, set.migrate(m, m, starts, LENGTHS, intArrayOf(1, 1), never))
  }

  @Test
  fun cancellationStopsOperation() {
    // This Cancellation throws at the first check, and its exception, message included, leaves
    // unite as it is.
    val cancelled = Cancellation { throw CancellationException("stop") }
    val error = assertFailsWith<CancellationException> { edge.unite(m, pairs(3 to 4), cancelled) }
    assertEquals("stop", error.message)
    assertFailsWith<CancellationException> { edge.migrate(m, BddManager(), PAIR, LENGTHS, intArrayOf(0, 0), cancelled) }
  }

  @Test
  fun pathNotEndingInOneReportsBundleText() {
    // Read as x alone, edge still tests y after the last component.
    val text = "A tuple path does not end in one after the last component"
    assertEquals(text, assertFailsWith<BDDException> { edge.getNumOfTuples(m, intArrayOf(0), intArrayOf(3), intArrayOf(6)) }.message)
    assertEquals(text, assertFailsWith<BDDException> { tuples(edge, intArrayOf(0)) }.message)
  }
}
