package example

import com.intellij.rml.dfa.impl.bdd.BddManager
import com.intellij.rml.dfa.impl.bdd.BddNode
import com.intellij.rml.dfa.impl.bdd.BddNode.Companion.makeSingleTuple
import com.intellij.rml.dfa.utils.Cancellation

/**
 * Builds the relation "edge" of a small graph as pairs (from, to), each a 3-bit component, and
 * prints what a few operations compute from it.
 */
fun main() {
  val m = BddManager()
  val never = Cancellation { }
  val from = 0
  val to = 3
  val next = 6
  val length = 3
  val limit = 6

  fun relation(vararg pairs: Pair<Int, Int>): BddNode =
    pairs.fold(BddNode.zero) { set, (a, b) -> set.unite(m, m.makeSingleTuple(intArrayOf(from, to), intArrayOf(length, length), intArrayOf(a, b)), never) }

  fun show(name: String, node: BddNode, starts: IntArray) {
    val tuples = node.getNTuples(m, starts, IntArray(starts.size) { length }, IntArray(starts.size) { limit }, -1)
    println("$name: " + tuples.joinToString(" ") { it.joinToString(",", "(", ")") })
  }

  val edge = relation(0 to 1, 1 to 2).unite(m, relation(2 to 3, 2 to 5), never)
  show("edge", edge, intArrayOf(from, to))
  show("nodes with an edge out", edge.exists(m, to, length, never), intArrayOf(from))

  // edge(to, next), so that relprod can join edge(from, to) with it on to.
  val edgeOn = edge.rename(m, to, length, next - to, never).rename(m, from, length, to - from, never)
  show("two steps", edge.relprod(m, edgeOn, to, length, never), intArrayOf(from, next))

  println("edge has ${edge.getNumOfTuples(m, intArrayOf(from, to), intArrayOf(length, length), intArrayOf(limit, limit))} pairs")
  println("from is 2: " + m.makeSingleTuple(from, length, 2).generateCondition(m))
}
