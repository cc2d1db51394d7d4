package com.jetbrains.nodeJs

import java.util.function.UnaryOperator

private val INSPECTOR_MESSAGE = Regex("""(?m)^(Debugger listening on .*|For help,? see:? .*/docs/inspector.*|Debugger attached\.|Waiting for the debugger to disconnect\.\.\.)\s*$\n?""")

/**
 * Drops the inspector's own notices from console text, which Node.js older than 10.7 prints for the
 * debug connector's inspector; other text stays as it is.
 */
class NodeConsoleInspectorMessagesFilter : UnaryOperator<String> {
  override fun apply(text: String) = text.replace(INSPECTOR_MESSAGE, "")
}
