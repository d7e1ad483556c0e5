package com.intellij.rml.dfa.utils

/**
 * Handed in by the caller of an operation: a caller that wants the computation stopped throws from
 * checkCancelled, and the exception leaves the operation.
 */
fun interface Cancellation {
  fun checkCancelled()
}
