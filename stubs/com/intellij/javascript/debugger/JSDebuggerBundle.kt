// Stand-in for the host IDE's debugger message bundle: its texts are not at hand, so a message is its key followed by its parameters.
package com.intellij.javascript.debugger

object JSDebuggerBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = (listOf(key) + params).joinToString(" ")
}
