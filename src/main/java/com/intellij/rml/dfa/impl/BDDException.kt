/*
 * Unchecked exception with a message text, raised by BDD operations.
 */
package com.intellij.rml.dfa.impl

class BDDException(message: String) : RuntimeException(message)
