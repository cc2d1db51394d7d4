// Stand-in for the JavaScript plug-in's debugger console: a debug process's printer hands each message a builder that writes what the console would show as text.
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.StackTraceValue

interface ConsoleMessage {
  fun print(printer: ConsoleMessageBuilder)
}

/**
 * Writes one line a message, indented by the open groups: `[LOG_ERROR_OUTPUT] (http://h/a.js:3:9) text {color: red}styled <Object>`,
 * a stored value in angle brackets, a styled piece after its style in braces, stack frames on lines of their own.
 */
class ConsoleMessageBuilder(val text: StringBuffer) {
  private var depth = 0

  fun startMessage(type: ConsoleViewContentType) { text.append("  ".repeat(depth)).append("[$type] ") }
  fun addMessageLink(url: String, line: Int, column: Int, functionName: String, navigatable: Boolean) { text.append("($url:${line + 1}:${column + 1}) ") }
  fun append(text: String, type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT, style: String? = null) { this.text.append(if (style == null) text else "{$style}$text") }
  fun groupStart(name: String, collapsed: Boolean) { text.append(if (collapsed) "group (collapsed): $name" else "group: $name"); depth++ }
  fun groupEnd() { if (depth > 0) depth-- }
  fun clear() { text.setLength(0) }
  fun endMessage() { text.append("\n") }

  fun printAndStoreValueToInspect(value: Value, name: String?, type: ConsoleViewContentType, xmlView: Boolean) {
    text.append("<${value.valueString}>")
  }

  fun printStackTrace(type: ConsoleViewContentType, stackTrace: StackTraceValue?) {
    stackTrace?.callFrames()?.forEach { text.append("\n").append("  ".repeat(depth + 2)).append("at ${it.functionName()} (${it.url()}:${it.lineNumber + 1}:${it.columnNumber + 1})") }
  }
}

/** Prints console messages into [consoleText], one at a time. */
class ConsolePrinter(consoleText: StringBuffer) {
  private val builder = ConsoleMessageBuilder(consoleText)

  fun print(message: ConsoleMessage) = synchronized(builder) { message.print(builder) }

  companion object {
    const val CONSOLE_INFO_KEY = "CONSOLE_INFO"
  }
}

object JavaScriptDebuggerConsoleExecuteActionHandler {
  const val KEYWORD_KEY = "JS_KEYWORD"
  const val NUMBER_KEY = "JS_NUMBER"
}
