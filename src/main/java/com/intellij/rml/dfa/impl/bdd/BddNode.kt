/*
 * Implements set operations on binary decision diagrams whose nodes are plain integer ids. Every
 * read of a node's topology goes through the manager's node data storage, and every new node is
 * built through its lookupNode. Children always test larger variables than their parent, so binary
 * operations recurse on the operand whose top variable is smaller and memoise results in
 * per-operation caches held by the manager. Tuples are laid out as bit fields: attribute i
 * occupies the variables from starts[i] up to starts[i] + lengths[i], most significant bit first,
 * and the builders, enumerators, counters and migration all share that layout.
 */
package com.intellij.rml.dfa.impl.bdd

import com.intellij.openapi.util.Ref
import com.intellij.rml.dfa.impl.BDDException
import com.intellij.rml.dfa.impl.ui.Messages
import com.intellij.rml.dfa.utils.Cancellation

/**
 * Binary decision diagram node.
 *
 * A node is just an index into the node data storage of a [BddManager]. The operations take the manager
 * (for the op caches and the node lookup table) and read the node topology from its node data storage.
 */
@JvmInline
value class BddNode(val id: Int) {
  override fun toString(): String {
    return "[$id]"
  }

  /**
   * Resolves this id to its (variable, low, high) triple in the given storage; the operations
   * destructure the result in that order.
   */
  private fun dataOf(storage: BddNodeDataStorage): BddNodeData = storage.dereferenceNodeData(this)

  // complement

  fun complement(m: BddManager, cancellation: Cancellation): BddNode {
    return complementRec(m, m.nodeDataStorage, cancellation)
  }

  /**
   * Swaps the terminals and rebuilds each internal node over the same variable with complemented
   * children. Results are memoised per node in opComplementCache with the two unused key slots
   * fixed to 0, so repeated visits to a shared subgraph can be answered from the cache.
   */
  private fun complementRec(m: BddManager, storage: BddNodeDataStorage, cancellation: Cancellation): BddNode = when (this) {
    zero -> one
    one -> zero
    else -> {
      m.opComplementCache.cached(this, 0, 0, cancellation) {
        val nodeData = dataOf(storage)
        val (variable, low, high) = nodeData
        m.lookupNode(
          variable,
          low.complementRec(m, storage, cancellation),
          high.complementRec(m, storage, cancellation),
        )
      }
    }
  }

  // unite

  fun unite(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode = uniteRec(m, m.nodeDataStorage, node, cancellation)

  /**
   * Terminal cases come first: one absorbs anything, zero is the identity and a node united with
   * itself is itself. Only two distinct internal nodes reach the cache and the storage.
   */
  private fun uniteRec(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode = when {
    this == one -> one
    node == one -> one
    this == zero -> node
    node == zero -> this
    node == this -> this
    else -> {
      m.opUniteCache.cached(this, node, cancellation) {
        val thisNodeData = dataOf(storage)
        val nodeData = node.dataOf(storage)

        // The operand with the smaller top variable is split, and the other operand, whose
        // variables are all larger, is passed whole into both branches. Example: this tests 2 and
        // node tests 5, so the result is node(2, low ∪ node, high ∪ node).
        if (thisNodeData.variable < nodeData.variable) {
          m.lookupNode(
            thisNodeData.variable,
            thisNodeData.low.uniteRec(m, storage, node, cancellation),
            thisNodeData.high.uniteRec(m, storage, node, cancellation),
          )
        }
        else if (thisNodeData.variable == nodeData.variable) {
          // Both operands test the same variable, so their low branches and their high branches
          // are united pairwise.
          m.lookupNode(
            thisNodeData.variable,
            thisNodeData.low.uniteRec(m, storage, nodeData.low, cancellation),
            thisNodeData.high.uniteRec(m, storage, nodeData.high, cancellation),
          )
        }
        else {
          // Mirror case: node's variable is smaller, so this is passed whole into both of node's
          // branches.
          m.lookupNode(
            nodeData.variable,
            uniteRec(m, storage, nodeData.low, cancellation),
            uniteRec(m, storage, nodeData.high, cancellation),
          )
        }
      }
    }
  }

  // subtract

  fun subtract(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode = subtractRec(m, m.nodeDataStorage, node, cancellation)

  /**
   * Computes this AND NOT node. Nothing is left from zero, from subtracting one or from
   * subtracting itself; one minus node is node's complement; subtracting zero leaves this
   * unchanged.
   */
  private fun subtractRec(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode = when {
    this == zero -> zero
    node == one -> zero
    this == node -> zero
    this == one -> node.complementRec(m, storage, cancellation)
    node == zero -> this
    else -> {
      m.opSubCache.cached(this, node, cancellation) {
        val thisNodeData = dataOf(storage)
        val nodeData = node.dataOf(storage)

        // Same splitting scheme as uniteRec, but the operands are not interchangeable, so the
        // mirror branch keeps this as the minuend and splits only the subtrahend.
        if (thisNodeData.variable < nodeData.variable) {
          m.lookupNode(
            thisNodeData.variable,
            thisNodeData.low.subtractRec(m, storage, node, cancellation),
            thisNodeData.high.subtractRec(m, storage, node, cancellation),
          )
        }
        else if (thisNodeData.variable == nodeData.variable) {
          m.lookupNode(
            thisNodeData.variable,
            thisNodeData.low.subtractRec(m, storage, nodeData.low, cancellation),
            thisNodeData.high.subtractRec(m, storage, nodeData.high, cancellation),
          )
        }
        else {
          m.lookupNode(
            nodeData.variable,
            subtractRec(m, storage, nodeData.low, cancellation),
            subtractRec(m, storage, nodeData.high, cancellation),
          )
        }
      }
    }
  }

  // intersect

  fun intersect(m: BddManager, node: BddNode, cancellation: Cancellation): BddNode =
    intersectRec(m, m.nodeDataStorage, node, cancellation)

  /**
   * zero annihilates, one is the identity and a node intersected with itself is itself; only
   * distinct internal pairs reach opIntersectCache.
   */
  private fun intersectRec(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): BddNode = when {
    this == zero -> zero
    node == zero -> zero
    this == one -> node
    node == one -> this
    node == this -> this
    else -> {
      m.opIntersectCache.cached(this, node, cancellation) {
        val thisNodeData = dataOf(storage)
        val nodeData = node.dataOf(storage)

        if (thisNodeData.variable < nodeData.variable) {
          m.lookupNode(thisNodeData.variable,
            thisNodeData.low.intersectRec(m, storage, node, cancellation),
            thisNodeData.high.intersectRec(m, storage, node, cancellation),
          )
        }
        else if (thisNodeData.variable == nodeData.variable) {
          m.lookupNode(thisNodeData.variable,
            thisNodeData.low.intersectRec(m, storage, nodeData.low, cancellation),
            thisNodeData.high.intersectRec(m, storage, nodeData.high, cancellation),
          )
        }
        else {
          m.lookupNode(nodeData.variable,
            intersectRec(m, storage, nodeData.low, cancellation),
            intersectRec(m, storage, nodeData.high, cancellation),
          )
        }
      }
    }
  }

  // exists

  fun exists(m: BddManager, delVar: Int, cancellation: Cancellation): BddNode =
    existsVarRec(m, m.nodeDataStorage, delVar, cancellation)

  /**
   * Removes one variable by existential quantification. A node whose variable is already past
   * delVar cannot lead to it, because its descendants test larger variables, so it is returned as
   * is. At delVar the node becomes low ∪ high, and above delVar it is rebuilt from quantified
   * children and cached under (this, delVar).
   */
  private fun existsVarRec(m: BddManager, storage: BddNodeDataStorage, delVar: Int, cancellation: Cancellation): BddNode = when {
    isTerminal(this) -> this
    else -> {
      val (variable, low, high) = dataOf(storage)

      when {
        variable > delVar -> this
        // Example: node(delVar, zero, one) becomes zero ∪ one = one, so the variable no longer
        // constrains anything.
        variable == delVar -> low.uniteRec(m, storage, high, cancellation)
        else -> {
          m.opExistsVarCache.cached(this, delVar, 0, cancellation) {
            val newLow = low.existsVarRec(m, storage, delVar, cancellation)
            val newHigh = high.existsVarRec(m, storage, delVar, cancellation)
            m.lookupNode(variable, newLow, newHigh)
          }
        }
      }
    }
  }

  fun exists(m: BddManager, firstVar: Int, length: Int, cancellation: Cancellation): BddNode =
    existsRangeRec(m, m.nodeDataStorage, firstVar, length, cancellation)

  /**
   * Quantifies every variable in the half-open range [firstVar, firstVar + length). Example:
   * firstVar 4 and length 3 remove variables 4, 5 and 6. A node at variable 7 is returned
   * unchanged because nothing below it can test the range.
   */
  private fun existsRangeRec(m: BddManager, storage: BddNodeDataStorage, firstVar: Int, length: Int, cancellation: Cancellation): BddNode = when {
    isTerminal(this) -> this
    else -> {
      val (variable, low, high) = dataOf(storage)

      if (variable >= firstVar + length) {
        this
      }
      else {
        // Cached under (this, firstVar, length). Nodes above the range keep their variable and get
        // quantified children; nodes inside the range collapse to the union of their quantified
        // children.
        m.opExistsCache.cached(this, firstVar, length, cancellation) {
          when {
            variable < firstVar -> {
              val newLow = low.existsRangeRec(m, storage, firstVar, length, cancellation)
              val newHigh = high.existsRangeRec(m, storage, firstVar, length, cancellation)
              m.lookupNode(variable, newLow, newHigh)
            }
            else -> {
              val newLow = low.existsRangeRec(m, storage, firstVar, length, cancellation)
              val newHigh = high.existsRangeRec(m, storage, firstVar, length, cancellation)
              newLow.uniteRec(m, m.nodeDataStorage, newHigh, cancellation)
            }
          }
        }
      }
    }
  }

  // testVars

  fun testVars(m: BddManager, firstVar: Int, length: Int): Boolean = testVarsFrom(m.nodeDataStorage, firstVar, length)

  /**
   * Reports whether any reachable node tests a variable in the range. Terminals, and nodes that
   * markSeen reports as already visited, give false, so each node is explored at most once per
   * call. A node past the range ends its path, since its descendants lie further past it, and a
   * node inside the range answers true at once.
   */
  private fun doTestVars(storage: BddNodeDataStorage, mark: BddMarkSet, firstVar: Int, length: Int): Boolean = when {
    isTerminal(this) -> false
    mark.markSeen(this) -> false
    else -> {
      val (variable, low, high) = dataOf(storage)

      when {
        variable >= firstVar + length -> false
        variable >= firstVar -> true
        else -> {
          low.doTestVars(storage, mark, firstVar, length) || high.doTestVars(storage, mark, firstVar, length)
        }
      }
    }
  }

  /**
   * A fresh BddMarkSet is built from this root on each call, so marks do not carry over between
   * calls.
   */
  private fun testVarsFrom(storage: BddNodeDataStorage, firstVar: Int, length: Int): Boolean {
    val mark = BddMarkSet(this)
    return doTestVars(storage, mark, firstVar, length)
  }

  // rename

  fun rename(m: BddManager, firstVar: Int, length: Int, varOffset: Int, cancellation: Cancellation): BddNode =
    renameRec(m, m.nodeDataStorage, firstVar, length, varOffset, cancellation)

  /**
   * Adds varOffset to every variable in [firstVar, firstVar + length), rebuilds the nodes above
   * the range and shares the nodes past it unchanged. The shifted variable goes straight into
   * lookupNode, so the offset has to keep the renamed variables in order with those around them.
   * Example: range 4..5 with offset 10 turns node(4, a, b) into node(14, a', b').
   */
  private fun renameRec(m: BddManager, storage: BddNodeDataStorage, firstVar: Int, length: Int,
                        varOffset: Int, cancellation: Cancellation): BddNode = when {
    isTerminal(this) -> this
    else -> {
      val (variable, low, high) = dataOf(storage)

      if (variable >= firstVar + length) {
        this
      }
      else {
        // The key holds the range and the offset because the same node renamed with different
        // parameters gives a different result.
        m.opRenameCache.cached(this, firstVar, length, varOffset, cancellation) {
          when {
            variable < firstVar -> {
              val newLow = low.renameRec(m, storage, firstVar, length, varOffset, cancellation)
              val newHigh = high.renameRec(m, storage, firstVar, length, varOffset, cancellation)
              m.lookupNode(variable, newLow, newHigh)
            }
            else -> {
              val newLow = low.renameRec(m, storage, firstVar, length, varOffset, cancellation)
              val newHigh = high.renameRec(m, storage, firstVar, length, varOffset, cancellation)
              m.lookupNode(variable + varOffset, newLow, newHigh)
            }
          }
        }
      }
    }
  }

  // relprod

  fun relprod(m: BddManager, node: BddNode, firstVar: Int, length: Int, cancellation: Cancellation): BddNode =
    relprodRec(m, m.nodeDataStorage, node, firstVar, length, cancellation)

  /**
   * Computes the intersection of this and node with the range [firstVar, firstVar + length)
   * quantified out, in one pass rather than building the full intersection first. Zero on either
   * side gives zero. When exactly one operand is one, the result is the quantified other operand.
   */
  private fun relprodRec(m: BddManager, storage: BddNodeDataStorage, node: BddNode, firstVar: Int, length: Int,
                         cancellation: Cancellation): BddNode = when {
    this == zero -> zero
    node == zero -> zero
    this == one && node == one -> one
    this == one -> node.existsRangeRec(m, storage, firstVar, length, cancellation)
    node == one -> existsRangeRec(m, storage, firstVar, length, cancellation)
    else -> {
      m.opRelprodCache.cached(this, node, firstVar, cancellation) {
        val thisNodeData = dataOf(storage)
        val nodeData = node.dataOf(storage)

        if (thisNodeData.variable < nodeData.variable) {
          // The split variable belongs only to this, and node cannot depend on it, so it is
          // quantified before descending: this's low ∪ high is formed first and then combined with
          // the whole node.
          if (thisNodeData.variable >= firstVar && thisNodeData.variable < firstVar + length) {
            val newLow = thisNodeData.low.uniteRec(m, storage, thisNodeData.high, cancellation)
            newLow.relprodRec(m, m.nodeDataStorage, node, firstVar, length, cancellation)
          }
          else {
            val newLow = thisNodeData.low.relprodRec(m, storage, node, firstVar, length, cancellation)
            val newHigh = thisNodeData.high.relprodRec(m, storage, node, firstVar, length, cancellation)
            m.lookupNode(thisNodeData.variable, newLow, newHigh)
          }
        }
        else if (thisNodeData.variable == nodeData.variable) {
          // Same variable on both sides: the branches are combined pairwise, then united if the
          // variable lies in the range, or kept as a node on that variable otherwise.
          val newLow = thisNodeData.low.relprodRec(m, storage, nodeData.low, firstVar, length, cancellation)
          val newHigh = thisNodeData.high.relprodRec(m, storage, nodeData.high, firstVar, length, cancellation)
          if (thisNodeData.variable >= firstVar && thisNodeData.variable < firstVar + length) {
            newLow.uniteRec(m, m.nodeDataStorage, newHigh, cancellation)
          }
          else {
            m.lookupNode(thisNodeData.variable, newLow, newHigh)
          }
        }
        else {
          // Mirror of the first case, with node's top variable quantified early or kept, and this
          // passed whole.
          if (nodeData.variable >= firstVar && nodeData.variable < firstVar + length) {
            val newLow = nodeData.low.uniteRec(m, storage, nodeData.high, cancellation)
            newLow.relprodRec(m, m.nodeDataStorage, this, firstVar, length, cancellation)
          }
          else {
            val newLow = nodeData.low.relprodRec(m, storage, this, firstVar, length, cancellation)
            val newHigh = nodeData.high.relprodRec(m, storage, this, firstVar, length, cancellation)
            m.lookupNode(nodeData.variable, newLow, newHigh)
          }
        }
      }
    }
  }

  // disjoin

  fun disjoin(m: BddManager, variable: Int): List<BddNode> = disjoinList(m.nodeDataStorage, variable)

  /**
   * Cuts the graph at a variable level and returns the nodes found at or below the cut. hasOne
   * records whether one was reached on the way, and one is then appended after the collected
   * nodes.
   */
  private fun disjoinList(storage: BddNodeDataStorage, variable: Int): List<BddNode> {
    val result = ArrayList<BddNode>()
    // Ref lets the recursion set a flag that this frame reads after the walk.
    val hasOne = Ref.create(false)

    val mark = BddMarkSet(this)
    collectDisjoin(storage, mark, variable, result, hasOne)

    if (hasOne.get()) {
      result.add(one)
    }
    return result
  }

  private fun collectDisjoin(storage: BddNodeDataStorage, mark: BddMarkSet, variable: Int, result: MutableList<BddNode>, hasOne: Ref<Boolean>) {
    // hasOne is set before the mark check, so reaching one is recorded even when the mark set has
    // already seen it.
    if (this == one) {
      hasOne.set(true)
    }
    if (mark.markSeen(this)) {
      return
    }

    val nodeData = dataOf(storage)
    val nodeVar = nodeData.variable
    val low = nodeData.low
    val high = nodeData.high

    // Nodes above the cut are walked through. The first node on a path whose variable is at or
    // past the cut is collected, and its subgraph is not entered.
    if (nodeVar < variable) {
      low.collectDisjoin(storage, mark, variable, result, hasOne)
      high.collectDisjoin(storage, mark, variable, result, hasOne)
    }
    else {
      result.add(this)
    }
  }

  // generateCondition

  fun generateCondition(m: BddManager): Predicate = generateConditionRec(m.nodeDataStorage)

  /**
   * Converts the graph into a Predicate tree and uses a shorter form when a child is a terminal.
   * Judging by the branches they replace, Var(v, false) holds when v is 1 and Var(v, true) holds
   * when v is 0. No cache is used, so a subgraph shared by several paths is converted again on
   * each path.
   */
  private fun generateConditionRec(storage: BddNodeDataStorage): Predicate = when {
    this == one -> Predicate.ConstTrue
    this == zero -> Predicate.ConstFalse
    else -> {
      val (variable, low, high) = dataOf(storage)

      when {
        // With low zero the node is true only on its high branch, giving v AND high, or just the
        // plain literal when high is one. With low one the result is NOT v OR high.
        low == zero -> {
          if (high == one) {
            Predicate.Var(variable, false)
          }
          else {
            Predicate.And(Predicate.Var(variable, false), high.generateConditionRec(storage))
          }
        }
        low == one -> {
          if (high == zero) {
            Predicate.Var(variable, true)
          }
          else {
            Predicate.Or(Predicate.Var(variable, true), high.generateConditionRec(storage))
          }
        }
        // Symmetric cases: high zero gives NOT v AND low, and high one gives v OR low. Otherwise
        // the result is an If on v with the high result first.
        high == zero -> Predicate.And(Predicate.Var(variable, true), low.generateConditionRec(storage))
        high == one -> Predicate.Or(Predicate.Var(variable, false), low.generateConditionRec(storage))
        else -> Predicate.If(variable, high.generateConditionRec(storage), low.generateConditionRec(storage))
      }
    }
  }

  // superset

  fun superset(m: BddManager, node: BddNode, cancellation: Cancellation): Boolean =
    supersetRec(m, m.nodeDataStorage, node, cancellation)

  /**
   * Tests whether every assignment in node is also in this. One contains everything, zero is
   * contained in everything and a node contains itself. After those checks, a zero this or a one
   * node can only give false, since the other operand is not the same terminal.
   */
  private fun supersetRec(m: BddManager, storage: BddNodeDataStorage, node: BddNode, cancellation: Cancellation): Boolean = when {
    this == one -> true
    node == zero -> true
    this == node -> true
    this == zero -> false
    node == one -> false
    else -> {
      // the cache stores the boolean result as the one/zero node
      m.opSupersetCache.cached(this, node, cancellation) {
        val thisNodeData = dataOf(storage)
        val nodeData = node.dataOf(storage)

        // The split follows uniteRec, and every pair of branches must pass; && stops at the first
        // failing pair. Example: this = node(3, one, x) against node(3, y, zero) needs one ⊇ y,
        // true at once, and x ⊇ zero, also true.
        val result =
          if (thisNodeData.variable < nodeData.variable) {
            thisNodeData.low.supersetRec(m, storage, node, cancellation) &&
            thisNodeData.high.supersetRec(m, storage, node, cancellation)
          }
          else if (thisNodeData.variable == nodeData.variable) {
            thisNodeData.low.supersetRec(m, storage, nodeData.low, cancellation) &&
            thisNodeData.high.supersetRec(m, storage, nodeData.high, cancellation)
          }
          else {
            supersetRec(m, storage, nodeData.low, cancellation) &&
            supersetRec(m, storage, nodeData.high, cancellation)
          }

        if (result) one else zero
      } != zero
    }
  }

  // addTuple

  fun addTuple(m: BddManager, starts: IntArray, lengths: IntArray, values: IntArray): BddNode =
    addTupleFromStart(m, m.nodeDataStorage, starts, lengths, values)

  /**
   * Returns this united with the single tuple whose attribute i holds values[i], without building
   * that tuple separately. Attributes are visited in array order while curVar only grows, so
   * starts must be ascending. A this of one already contains the tuple, and running past the last
   * attribute means the whole tuple path has been placed, which ends in one.
   */
  private fun addTupleRec(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray,
                          values: IntArray, index: Int, curVar: Int): BddNode = when {
    this == one -> one
    index == starts.size -> one
    curVar >= starts[index] + lengths[index] -> {
      addTupleRec(m, storage, starts, lengths, values, index + 1, curVar)
    }
    curVar < starts[index] -> {
      addTupleRec(m, storage, starts, lengths, values, index, starts[index])
    }
    else -> {
      // Bits run most significant first. Example: start 4, length 3, value 5 (binary 101): curVar
      // 4 tests bit 2 (set), curVar 5 tests bit 1 (clear) and curVar 6 tests bit 0 (set). Bits of
      // values[index] at or above the length are never tested.
      val bitSet = (values[index] and (1 shl (starts[index] + lengths[index] - (curVar + 1)))) != 0

      when {
        // From zero, a fresh chain is grown: the tuple's bit decides which branch continues the
        // chain, and the other branch stays zero.
        this == zero -> {
          val newHigh = addTupleRec(m, storage, starts, lengths, values, index, curVar + 1)
          if (bitSet) {
            m.lookupNode(curVar, this, newHigh)
          }
          else {
            m.lookupNode(curVar, newHigh, this)
          }
        }
        else -> {
          val nodeData = dataOf(storage)
          val nodeVar = nodeData.variable
          val low = nodeData.low
          val high = nodeData.high

          // The node tests a variable that the tuple does not constrain at this point, so the
          // tuple is added below both of its branches.
          if (nodeVar < curVar) {
            val newLow = low.addTupleRec(m, storage, starts, lengths, values, index, curVar)
            val newHigh = high.addTupleRec(m, storage, starts, lengths, values, index, curVar)
            m.lookupNode(nodeVar, newLow, newHigh)
          }
          else if (bitSet) {
            // Same variable: only the branch matching the bit is extended, and the other branch is
            // reused as it is. Otherwise the node tests a later variable, so a new node at curVar
            // is inserted with this on the non-matching side, since this does not depend on
            // curVar.
            if (nodeVar == curVar) {
              val newHigh = high.addTupleRec(m, storage, starts, lengths, values, index, curVar + 1)
              m.lookupNode(nodeVar, low, newHigh)
            }
            else {
              val newHigh = addTupleRec(m, storage, starts, lengths, values, index, curVar + 1)
              m.lookupNode(curVar, this, newHigh)
            }
          }
          else {
            if (nodeVar == curVar) {
              val newLow = low.addTupleRec(m, storage, starts, lengths, values, index, curVar + 1)
              m.lookupNode(nodeVar, newLow, high)
            }
            else {
              val newLow = addTupleRec(m, storage, starts, lengths, values, index, curVar + 1)
              m.lookupNode(curVar, newLow, this)
            }
          }
        }
      }
    }
  }

  /**
   * starts must hold at least one element, because starts[0] is read directly.
   */
  private fun addTupleFromStart(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, values: IntArray): BddNode {
    return addTupleRec(m, storage, starts, lengths, values, 0, starts[0])
  }

  // getNTuples / getPossibleTuples / getNumOfTuples

  private fun nTuplesRec(storage: BddNodeDataStorage, tuplesSet: MutableList<IntArray>, starts: IntArray,
                         lengths: IntArray, limits: IntArray, tuple: IntArray, index: Int, curVar: Int, n: Int): Boolean {
    // Depth-first enumeration that writes the current attribute's value into tuple[index] bit by
    // bit and clones the buffer when a path ends in one. The result is true once tuplesSet holds n
    // tuples, and every caller then returns at once. With n equal to -1 the size never matches and
    // the shortcut below is off, so every tuple is collected.
    when {
      index == starts.size -> {
        if (this == one) {
          tuplesSet.add(tuple.clone())
          return tuplesSet.size == n
        }
        else {
          // Past the last attribute, only one is accepted; any other node throws.
          throw BDDException(Messages.getString("${BddNode::class.java.name}-11"))
        }
      }
      curVar >= starts[index] + lengths[index] -> {
        // found all components of this tuple
        var newIndex = index + 1
        // Zero-length attributes are skipped, but the loop stops at the last index, so a
        // zero-length last attribute is passed over by the index checks of the next call.
        while (newIndex < starts.size - 1 && lengths[newIndex] == 0) {
          ++newIndex
        }
        return nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, newIndex, curVar, n)
      }
      curVar < starts[index] -> {
        // preparing for new component of this tuple
        return nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, starts[index], n)
      }
    }

    val nodeData = dataOf(storage)
    val nodeVar = nodeData.variable
    val low = nodeData.low
    val high = nodeData.high

    // Shortcut at the start of an attribute when n is not -1: nextStopNode follows the high edges
    // through the attribute. If the graph does not test this attribute at all, its slot gets
    // ATTR_COMPLETE_SET and the walk jumps past it. Otherwise one tuple with ATTR_UNLIMITED_SET in
    // this slot is recorded before the bitwise enumeration goes on.
    if (n != -1 && curVar == starts[index]) {
      val nextNode = nextStopNode(storage, starts[index], lengths[index])
      if (nextNode != zero) {
        //there is at least one tuple
        if (nodeVar >= starts[index] + lengths[index]) {
          //no matter what the value is
          tuple[index] = ATTR_COMPLETE_SET
          if (nextNode.nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, curVar + lengths[index], n)) {
            return true
          }
          // tuple[index] is reset to 0 on each exit, so the shared buffer is clean for the
          // caller's next branch.
          tuple[index] = 0
          return false
        }
        else {
          //add current tuple
          tuple[index] = ATTR_UNLIMITED_SET
          tuplesSet.add(tuple.clone())
          tuple[index] = 0
          if (tuplesSet.size == n) {
            return true
          }
        }
      }
    }

    when {
      // no tuples
      nodeVar > curVar || this == one -> {
        // The node skips curVar, so both bit values are tried: shl appends 0, ++ turns it into 1,
        // and shr drops the bit again on the way out. The partial value is compared with
        // limits[index]; at the last bit it is the full value, so with length 3 and limit 5 the
        // values 5, 6 and 7 are rejected there.
        tuple[index] = tuple[index] shl 1
        if (tuple[index] < limits[index]) {
          if (nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, curVar + 1, n)) {
            return true
          }
        }
        tuple[index]++
        if (tuple[index] < limits[index]) {
          if (nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, curVar + 1, n)) {
            return true
          }
        }
        tuple[index] = tuple[index] shr 1
        return false
      }
      // tuples lie in both branches
      nodeVar == curVar -> {
        // shift tuple
        tuple[index] = tuple[index] shl 1
        // The node tests curVar: low continues with bit 0 and high with bit 1, and a branch into
        // zero is skipped because it holds no tuple.
        if (low != zero && tuple[index] < limits[index]) {
          if (low.nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, curVar + 1, n)) {
            return true
          }
        }
        if (high != zero) {
          tuple[index]++
          if (tuple[index] < limits[index]) {
            if (high.nTuplesRec(storage, tuplesSet, starts, lengths, limits, tuple, index, curVar + 1, n)) {
              return true
            }
          }
        }
        tuple[index] = tuple[index] shr 1
        return false
      }
      else -> throw BDDException(Messages.getString("${BddNode::class.java.name}-12"))
    }
  }

  /**
   * Follows high edges while the node tests a variable inside [start, start + length) and returns
   * the first node past that range, or a terminal. A node before start throws. Example: start 4
   * and length 2 take node(4, a, node(5, b, c)) to c.
   */
  private fun nextStopNode(storage: BddNodeDataStorage, start: Int, length: Int): BddNode = when {
    isTerminal(this) -> this
    else -> {
      val nodeData = dataOf(storage)
      val nodeVar = nodeData.variable
      val high = nodeData.high

      when {
        nodeVar >= start + length -> this
        nodeVar >= start -> high.nextStopNode(storage, start, length)
        else -> throw BDDException(Messages.getString("${BddNode::class.java.name}-12"))
      }
    }
  }

  /**
   * Collects, for each attribute separately, every value it takes in some tuple, into
   * possibleTuples[index]. curTuple holds the bits read so far for the current attribute. stopNode
   * is the node nextStopNode found for that attribute and is passed down unchanged within it.
   */
  private fun possibleTuplesRec(storage: BddNodeDataStorage, mark: BddMarkSet, possibleTuples: Array<MutableSet<Int>>,
                                stopNode: BddNode, starts: IntArray, lengths: IntArray, limits: IntArray,
                                curTuple: Int, index: Int, curVar: Int) {
    when {
      index == starts.size -> return
      // A path into zero holds no tuple, whichever node stops the component.
      this == zero -> return
      // A terminal that equals stopNode ends the path without recording anything.
      this == stopNode && isTerminal(this) -> return
    }

    val nodeData = dataOf(storage)
    val nodeVar = nodeData.variable
    val low = nodeData.low
    val high = nodeData.high

    when {
      // preparing for new component of this tuple
      curVar >= starts[index] + lengths[index] -> {
        // The finished value is recorded unless it is ATTR_COMPLETE_SET or the walk stands on
        // stopNode; the set drops duplicates that come from different paths.
        if (curTuple != ATTR_COMPLETE_SET && this != stopNode) {
          possibleTuples[index].add(curTuple)
        }
        if (isTerminal(this)) {
          return
        }
        // Nodes are marked only here, at the boundary into the next attribute and only when they
        // test a variable before its end, so such a subgraph reached again from another prefix is
        // not walked twice. Nodes inside an attribute are never marked.
        if ((index < starts.size - 1) && nodeVar < starts[index + 1] + lengths[index + 1]) {
          if (mark.markSeen(this)) {
            return
          }
        }
        // The next attribute's stop node is computed from this node. After the last attribute zero
        // is passed, and the index check then ends the path.
        val next = if (index < starts.size - 1) nextStopNode(storage, starts[index + 1], lengths[index + 1]) else zero
        possibleTuplesRec(storage, mark, possibleTuples, next, starts, lengths, limits, 0, index + 1, curVar)
        return
      }
      curVar < starts[index] -> {
        // preparing for new component of this tuple
        possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, curTuple, index, starts[index])
        return
      }
      // no tuples
      nodeVar > curVar -> {
        // shift tuple
        if (curVar == starts[index] && nodeVar >= starts[index] + lengths[index]) {
          possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, ATTR_COMPLETE_SET, index, curVar + lengths[index])
        }
        else {
          // Inside the attribute, a bit the node does not test is tried both ways, bounded by
          // limits[index] as in nTuplesRec.
          var curShiftedTuple = curTuple shl 1
          if (curShiftedTuple < limits[index]) {
            possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, curShiftedTuple, index, curVar + 1)
          }
          curShiftedTuple++
          if (curShiftedTuple < limits[index]) {
            possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, curShiftedTuple, index, curVar + 1)
          }
          return
        }
      }
      // tuples lie in both branches
      nodeVar == curVar -> {
        var curShiftedTuple = curTuple shl 1
        // shift tuple
        if (curShiftedTuple < limits[index]) {
          low.possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, curShiftedTuple, index, curVar + 1)
        }
        curShiftedTuple++
        if (curShiftedTuple < limits[index]) {
          high.possibleTuplesRec(storage, mark, possibleTuples, stopNode, starts, lengths, limits, curShiftedTuple, index, curVar + 1)
        }
        return
      }
      else -> throw BDDException(Messages.getString("${BddNode::class.java.name}-12"))
    }
  }

  fun getNTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray, n: Int): Array<IntArray> =
    collectNTuples(m.nodeDataStorage, starts, lengths, limits, n)

  /**
   * tuple is one working buffer, and nTuplesRec stores clones of it, so the returned arrays do not
   * share it. zero yields an empty array; starts must not be empty.
   */
  private fun collectNTuples(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray, n: Int): Array<IntArray> {
    val result = ArrayList<IntArray>()
    val tuple = IntArray(starts.size)
    if (this != zero) {
      nTuplesRec(storage, result, starts, lengths, limits, tuple, 0, starts[0], n)
    }
    return result.toTypedArray()
  }

  fun getPossibleTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray): Array<IntArray> =
    collectPossibleTuples(m.nodeDataStorage, starts, lengths, limits)

  private fun collectPossibleTuples(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray): Array<IntArray> {
    // LinkedHashSet keeps each attribute's values in the order they were found and without
    // duplicates.
    val result = Array<MutableSet<Int>>(starts.size) { LinkedHashSet() }
    if (this != zero) {
      val mark = BddMarkSet(this)
      val next = nextStopNode(storage, starts[0], lengths[0])
      possibleTuplesRec(storage, mark, result, next, starts, lengths, limits, 0, 0, starts[0])
    }
    return Array<IntArray>(result.size) { result[it].toIntArray() }
  }

  /**
   * Counts the assignments of the attribute bits that lead to one. A bit the node does not test
   * doubles the count, and a tested bit adds the counts of its non-zero branches. Example: one
   * attribute at variables 0 and 1, graph node(0, zero, one): low gives 0, high is one at curVar 1
   * and gives 2 × 1, for a total of 2 (values 2 and 3).
   */
  private fun numOfTuplesRec(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray,
                             index: Int, curVar: Int, lengthsSum: Int): Int = when {
    index == starts.size -> if (this == one) {
      1
    }
    else {
      throw BDDException(Messages.getString("${BddNode::class.java.name}-13"))
    }
    curVar >= starts[index] + lengths[index] -> {
      numOfTuplesRec(storage, starts, lengths, limits, index + 1, curVar, lengthsSum)
    }
    curVar < starts[index] -> {
      numOfTuplesRec(storage, starts, lengths, limits, index, starts[index], lengthsSum)
    }
    else -> {
      val nodeData = dataOf(storage)
      val nodeVar = nodeData.variable
      val low = nodeData.low
      val high = nodeData.high

      when {
        nodeVar > curVar || this == one -> 2 * numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum)
        nodeVar == curVar -> {
          val lowRes = if (low != zero) {
            low.numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum)
          }
          else {
            0
          }
          val highRes = if (high != zero) {
            high.numOfTuplesRec(storage, starts, lengths, limits, index, curVar + 1, lengthsSum)
          }
          else {
            0
          }
          lowRes + highRes
        }
        else -> throw BDDException(Messages.getString("${BddNode::class.java.name}-14"))
      }
    }
  }

  fun getNumOfTuples(m: BddManager, starts: IntArray, lengths: IntArray, limits: IntArray): Int =
    numOfTuplesFrom(m.nodeDataStorage, starts, lengths, limits)

  private fun numOfTuplesFrom(storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray, limits: IntArray): Int {
    // zero is answered with 0 before any walk starts.
    if (this == zero) {
      return 0
    }
    var lengthsSum = 0
    for (l in lengths) {
      lengthsSum += l
    }
    return numOfTuplesRec(storage, starts, lengths, limits, 0, starts[0], lengthsSum)
  }

  // countReachableNodes

  private fun countReachableRec(storage: BddNodeDataStorage, mark: BddMarkSet): Long = when {
    // Terminals return 1 before the mark is checked, so each edge into a terminal adds 1, while
    // each internal node adds 1 only on its first visit. Example: node(3, zero, one) gives 1 + 1 +
    // 1 = 3.
    isTerminal(this) -> 1L
    mark.markSeen(this) -> 0L
    else -> {
      val nodeData = dataOf(storage)
      nodeData.low.countReachableRec(storage, mark) +
      nodeData.high.countReachableRec(storage, mark) + 1
    }
  }

  fun countReachableNodes(m: BddManager): Long {
    val mark = BddMarkSet(this)
    return countReachableRec(m.nodeDataStorage, mark)
  }

  // addOrder

  private fun addOrderRec(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray,
                          index: Int, curVar: Int, counter: IntArray, max: Int): BddNode = when {
    // Numbers the tuples, with the last attribute serving as the order attribute. Each path that
    // reaches one there is replaced by the single tuple holding counter[0], which then increments;
    // once counter[0] reaches max, further paths become zero. Bits the node does not test are
    // expanded into explicit nodes, so each assignment gets its own number. Low is visited before
    // high and bits run most significant first, so numbers rise with the earlier attributes' bits.
    this == zero -> zero
    index == starts.size - 1 -> {
      if (this == one) {
        if (counter[0] < max) {
          m.makeSingleTuple(starts[starts.size - 1], lengths[starts.size - 1], counter[0]++)
        }
        else {
          zero
        }
      }
      else {
        // The graph must already be one when the walk reaches the order attribute, and any node
        // left there throws. With a single attribute, only one and zero get through.
        throw BDDException("Node mustn't depend on order variables")
      }
    }
    curVar >= starts[index] + lengths[index] -> addOrderRec(m, storage, starts, lengths, index + 1, curVar, counter, max)
    curVar < starts[index] -> addOrderRec(m, storage, starts, lengths, index, starts[index], counter, max)
    else -> {
      val nodeData = dataOf(storage)
      val nodeVar = nodeData.variable
      val low = nodeData.low
      val high = nodeData.high

      when {
        nodeVar > curVar -> {
          val newLow = addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
          val newHigh = addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
          m.lookupNode(curVar, newLow, newHigh)
        }
        nodeVar == curVar -> {
          val newLow = low.addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
          val newHigh = high.addOrderRec(m, storage, starts, lengths, index, curVar + 1, counter, max)
          m.lookupNode(curVar, newLow, newHigh)
        }
        else -> throw BDDException(Messages.getString("${BddNode::class.java.name}-14"))
      }
    }
  }

  fun addOrder(m: BddManager, starts: IntArray, lengths: IntArray, startingFrom: Int, max: Int): BddNode =
    addOrderFrom(m, m.nodeDataStorage, starts, lengths, startingFrom, max)

  private fun addOrderFrom(m: BddManager, storage: BddNodeDataStorage, starts: IntArray, lengths: IntArray,
                           startingFrom: Int, max: Int): BddNode {
    // counter is a one-element array, so every recursive call increments the same value; numbering
    // starts at startingFrom.
    val counter = intArrayOf(startingFrom)
    return addOrderRec(m, storage, starts, lengths, 0, starts[0], counter, max)
  }

  // migrate

  private fun migrateRec(storage: BddNodeDataStorage, newManager: BddManager, starts: IntArray, lengths: IntArray,
                         lengthDeltas: IntArray, index: Int, curDelta: Int, cancellation: Cancellation): BddNode = when {
    // Copies the graph into newManager while resizing attributes: lengthDeltas[index] bits are
    // added to or removed from the front of attribute index. curDelta counts how many of them have
    // been handled for the current attribute and restarts at 0 for each new attribute. Terminals
    // are returned as they are, and a non-terminal after the last attribute throws.
    isTerminal(this) -> this
    index == starts.size -> throw BDDException("Should not be reached")
    else -> {
      // Cancellation is polled once per internal node visited.
      cancellation.checkCancelled()
      val nodeData = dataOf(storage)
      val nodeVar = nodeData.variable
      val low = nodeData.low
      val high = nodeData.high

      // Counts each internal node visited in newManager's _operationsCnt, inside statCounter.
      statCounter {
        newManager._operationsCnt++
      }

      when {
        nodeVar >= starts[index] + lengths[index] -> {
          migrateRec(storage, newManager, starts, lengths, lengthDeltas, index + 1, 0, cancellation)
        }
        // Shrinking: the leading variables starts[index], starts[index] + 1, and so on must each
        // be tested with a zero high branch, meaning the dropped bit is 0, and are skipped through
        // their low branch. Example: delta -2 accepts node(starts[index], a, zero) and then a's
        // top node at starts[index] + 1. A dropped bit that is not tested, or that can be 1,
        // throws.
        lengthDeltas[index] < 0 && curDelta > lengthDeltas[index] -> {
          if (nodeVar == starts[index] - curDelta && high == zero) {
            low.migrateRec(storage, newManager, starts, lengths, lengthDeltas, index, curDelta - 1, cancellation)
          }
          else {
            throw BDDException("Attribute is longer than the domain")
          }
        }
        // Growing: a new node is placed at starts[index] + curDelta with high zero, so each added
        // leading bit is 0 and the value is unchanged. The current node itself is consumed only
        // once curDelta reaches the delta. Example: delta 2 builds nodes at starts[index] and
        // starts[index] + 1 above the copy.
        lengthDeltas[index] > 0 && curDelta < lengthDeltas[index] -> {
          val newLow = migrateRec(storage, newManager, starts, lengths, lengthDeltas, index, curDelta + 1, cancellation)
          newManager.lookupNode(starts[index] + curDelta, newLow, zero)
        }
        else -> {
          // The attribute's remaining variables are shifted by curDelta, which equals
          // lengthDeltas[index] here; with a delta of 0 they keep their numbers.
          val newLow = low.migrateRec(storage, newManager, starts, lengths, lengthDeltas, index, curDelta, cancellation)
          val newHigh = high.migrateRec(storage, newManager, starts, lengths, lengthDeltas, index, curDelta, cancellation)
          newManager.lookupNode(nodeVar + curDelta, newLow, newHigh)
        }
      }
    }
  }

  fun migrate(m: BddManager, newManager: BddManager, starts: IntArray, lengths: IntArray,
              lengthDeltas: IntArray, cancellation: Cancellation): BddNode =
    migrateWith(m, m.nodeDataStorage, newManager, starts, lengths, lengthDeltas, cancellation)

  private fun migrateWith(m: BddManager, storage: BddNodeDataStorage, newManager: BddManager, starts: IntArray,
                          lengths: IntArray, lengthDeltas: IntArray, cancellation: Cancellation): BddNode {
    // Migrating into the same manager returns this as is; lengthDeltas are not applied on that
    // path.
    return if (newManager == m) {
      this
    }
    else {
      migrateRec(storage, newManager, starts, lengths, lengthDeltas, 0, 0, cancellation)
    }
  }

  companion object {
    /**
     * The two terminals: id 0 is the empty set (false) and id 1 the full set (true), and the
     * operations above recognise them by id.
     */
    val zero: BddNode = BddNode(0)
    val one: BddNode = BddNode(1)

    /**
     * Negative markers written into a tuple slot in place of a value: ATTR_COMPLETE_SET for an
     * attribute the graph does not constrain, and ATTR_UNLIMITED_SET for the extra entry
     * nTuplesRec records at an attribute start.
     */
    const val ATTR_COMPLETE_SET: Int = -1
    const val ATTR_UNLIMITED_SET: Int = -2

    // helpers

    internal fun isTerminal(node: BddNode): Boolean {
      // Ids 0 and 1 are terminals; any larger id is an internal node.
      return node.id <= 1
    }

    fun areBothTerminal(node1: BddNode, node2: BddNode): Boolean {
      // For non-negative ids the sum is 1 only for zero paired with one, in either order, so two
      // equal terminals give false.
      return node1.id + node2.id == one.id + zero.id
    }

    /**
     * Builds var1 == var2 with the smaller variable on top: its low branch requires the other
     * variable to be 0, and its high branch requires it to be 1.
     */
    fun BddManager.makeEquals(var1: Int, var2: Int): BddNode {
      return if (var1 < var2)
        this.lookupNode(var1, this.lookupNode(var2, one, zero), this.lookupNode(var2, zero, one))
      else
        this.lookupNode(var2, this.lookupNode(var1, one, zero), this.lookupNode(var1, zero, one))
    }

    fun BddManager.makeSingleTuple(starts: IntArray, lengths: IntArray, values: IntArray): BddNode {
      // Attributes are folded from last to first, so each attribute's chain is built on top of the
      // later ones, and the result is one path from the first start downwards.
      return (starts.indices.reversed()).fold(one) { m, i ->
        foldTuple(starts[i], lengths[i], values[i], m)
      }
    }

    fun BddManager.makeSingleTuple(start: Int, length: Int, value: Int): BddNode {
      return foldTuple(start, length, value, one)
    }

    /**
     * Builds x < value, or x ≤ value when orEq is set. Example: length 2, value 2, orEq false: bit
     * 0 of value is clear, so the bottom node gives zero on both branches. Bit 1 is set, so the
     * top node gives one when x's bit is 0 and continues to the bottom node otherwise. x < 2
     * therefore holds exactly when x's top bit is 0.
     */
    fun BddManager.makeLess(start: Int, length: Int, value: Int, orEq: Boolean): BddNode {
      return foldTuple(
        start, length,
        value, if (orEq) one else zero,
        one, zero
      )
    }

    private fun BddManager.foldTuple(
      start: Int, length: Int,
      value: Int,
      initial: BddNode,
      ifSet: BddNode = zero, ifUnset: BddNode = zero,
    ): BddNode {
      // Builds from the least significant bit, the deepest variable, upward. A set bit continues
      // the chain on the high branch with ifSet on low; a clear bit continues on low with ifUnset
      // on high. Example: start 4, length 3, value 5 gives node(6, zero, one), then node(5, that,
      // zero), then node(4, zero, that).
      return (0..<length).fold(initial) { m, i ->
        if ((value and (1 shl i)) != 0) {
          this.lookupNode(variableAt(start, length, i), ifSet, m)
        }
        else {
          this.lookupNode(variableAt(start, length, i), m, ifUnset)
        }
      }
    }

    /**
     * Maps a bit index to its variable, with the most significant bit at start: with start 4 and
     * length 3, bit 0 is variable 6 and bit 2 is variable 4.
     */
    private fun variableAt(start: Int, length: Int, index: Int): Int = start + length - index - 1
  }
}
