package com.intellij.rml.dfa.impl.bdd

/**
 * A boolean condition on variables, as generateCondition gives it.
 */
sealed class Predicate {
  data object ConstTrue : Predicate()
  data object ConstFalse : Predicate()

  /**
   * The literal "variable is set", or "variable is not set" when negated.
   */
  data class Var(val variable: Int, val negated: Boolean) : Predicate()
  data class And(val left: Predicate, val right: Predicate) : Predicate()
  data class Or(val left: Predicate, val right: Predicate) : Predicate()

  /**
   * then when variable is set, otherwise when it is not.
   */
  data class If(val variable: Int, val then: Predicate, val otherwise: Predicate) : Predicate()
}
