package com.jetbrains.nodeJs

import java.util.function.UnaryOperator

/**
 * Matches whole lines only. Trailing spaces, tabs and CR are allowed, and the line break is
 * removed too: "Debugger attached.\nhi\n" gives "hi\n".
 */
private val INSPECTOR_MESSAGE = Regex("""(?m)^(Debugger listening on .*|For help,? see:? .*/docs/inspector.*|Debugger attached\.|Waiting for the debugger to disconnect\.\.\.)[ \t\r]*$\n?""")

/**
 * Drops the inspector's own notices (listening, help, attached, waiting to disconnect) from console
 * text; other text stays as it is.
 */
class NodeConsoleInspectorMessagesFilter : UnaryOperator<String> {
  override fun apply(text: String) = text.replace(INSPECTOR_MESSAGE, "")
}
