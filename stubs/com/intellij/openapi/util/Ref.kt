// Stand-in for the host platform's Ref holder, which is not to be had here: only what the engine calls.
package com.intellij.openapi.util

class Ref<T> private constructor(private var value: T) {
  fun get(): T = value

  fun set(value: T) {
    this.value = value
  }

  companion object {
    @JvmStatic
    fun <T> create(value: T): Ref<T> = Ref(value)
  }
}
