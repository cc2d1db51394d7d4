// Stand-in for the rd lifetime: actions registered while it is alive run once, last first, when it terminates.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private var actions: MutableList<() -> Unit>? = ArrayList()

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(this) { actions?.add(action) } ?: false

  fun terminate() {
    synchronized(this) { actions.also { actions = null } }?.asReversed()?.forEach { it() }
  }
}
