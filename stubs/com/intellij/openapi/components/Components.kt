// Stand-in for the host IDE's persisted components: the IDE saves getState() and hands it back through loadState().
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String)
