package com.intellij.rml.dfa.impl.ui

import java.util.ResourceBundle

/**
 * The texts of the engine's messages, from messages.properties beside this class.
 */
object Messages {
  private val bundle = ResourceBundle.getBundle("com.intellij.rml.dfa.impl.ui.messages")

  fun getString(key: String): String = bundle.getString(key)
}
