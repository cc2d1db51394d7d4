/*
 * Reloads the inspected page and then restores its scroll position. A script reads scrollX,
 * scrollY and the URL, the reload is sent, and once it succeeds the page is scrolled back. If the
 * script fails, the page is reloaded without restoring.
 */
package com.jetbrains.debugger.wip

import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.protocol.page.Reload
import org.jetbrains.wip.protocol.runtime.Evaluate
import java.util.regex.Pattern

internal val HEX_POSTFIX_PATTERN: Pattern = Pattern.compile("@0x\\p{XDigit}+")

fun reloadPage(commandProcessor: WipCommandProcessor) {
  commandProcessor.send(Evaluate("(function() { return {x: window.scrollX, y: window.scrollY, url: document.URL} })()", null, null, null, null, true))
    .onSuccess { evaluateResult ->
      val position = evaluateResult.result().value() as Map<String, Any?>
      // The reload is sent right away, whatever the position.
      val reloadResult = commandProcessor.send(Reload(true))
      // Rounding means a position such as 0.4 counts as the top, so no scroll command is sent.
      if (Math.round(position.get("x") as Double) != 0L || Math.round(position.get("y") as Double) != 0L) {
        reloadResult.onSuccess {
          commandProcessor.send(Evaluate("window.scroll(" + position.get("x") + ", " + position.get("y") + ")"))
        }
      }
    }
    .onError { commandProcessor.send(Reload(true)) }
}
