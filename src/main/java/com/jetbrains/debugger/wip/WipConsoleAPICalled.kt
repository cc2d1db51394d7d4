/*
 * Renders one runtime console-API event into a console message builder. print picks an output
 * style from the event type and handles a group end on its own. For other types it opens a
 * message, links to the top call frame when one has a usable URL, prints the body for that event
 * kind, and closes the message. Argument text goes through printParameters, which hands off to
 * printFormatted when the first argument is a format string. printFormatted uses up arguments one
 * per specifier and passes any left over back to printParameters. Arguments with an object id
 * become inspectable values through the VM's value manager.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.ConsoleMessageBuilder
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.wip.WipValueManager
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData.EventType
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/**
 * Holds one event together with the VM whose evaluate context supplies the value manager for
 * object arguments.
 */
class WipConsoleAPICalled(private val message: ConsoleAPICalledEventData, private val vm: WipVm) : ConsoleMessage {
  override fun print(printer: ConsoleMessageBuilder) {
    val stackTrace = message.stackTrace
    // Any type not listed here, such as trace or assert, falls back to normal output.
    val contentType = when (message.type()) {
      EventType.ERROR -> ConsoleViewContentType.LOG_ERROR_OUTPUT
      EventType.WARNING -> ConsoleViewContentType.LOG_WARNING_OUTPUT
      EventType.INFO -> ConsoleViewContentType.LOG_INFO_OUTPUT
      EventType.DEBUG -> ConsoleViewContentType.LOG_DEBUG_OUTPUT
      else -> ConsoleViewContentType.NORMAL_OUTPUT
    }

    // Handled before startMessage, so a group end only closes the group and never opens or closes
    // a message.
    if (message.type() == EventType.END_GROUP) {
      printer.groupEnd()
      return
    }

    printer.startMessage(contentType)
    val callFrame = stackTrace?.callFrames()?.firstOrNull()
    // The link is added only when the top frame's URL is neither empty nor the literal text
    // "undefined".
    if (callFrame != null && !callFrame.url().isEmpty() && callFrame.url() != "undefined") {
      printer.addMessageLink(callFrame.url(), callFrame.lineNumber, callFrame.columnNumber, callFrame.functionName(), true)
    }

    when (message.type()) {
      EventType.START_GROUP, EventType.START_GROUP_COLLAPSED -> {
        // The group title is a string argument's value; for any other argument it is the
        // description, or "console.group()" when there is no description.
        val remoteObjectValue = message.args().get(0)
        val groupName = if (remoteObjectValue.type() == RemoteObjectValue.Type.STRING) remoteObjectValue.value() as String else remoteObjectValue.description ?: "console.group()"
        printer.groupStart(groupName, message.type() == EventType.START_GROUP_COLLAPSED)
      }

      // DIR prints with xmlView false and DIRXML with true; startFrom 0 keeps the format-string
      // check active.
      EventType.DIR, EventType.DIRXML -> printParameters(printer, contentType, 0, message.type() != EventType.DIR)

      EventType.CLEAR -> {
        printer.clear()
        // The notice is appended after clear so it is the only text left, shown in console-info
        // style.
        val consoleViewType = ConsoleViewContentType.getConsoleViewType(ConsolePrinter.CONSOLE_INFO_KEY)
        printer.append("Console was cleared", consoleViewType)
      }

      // The stack trace is printed after the arguments in the same style, even when stackTrace is
      // null.
      EventType.ERROR, EventType.TRACE, EventType.WARNING -> {
        printParameters(printer, contentType)
        printer.printStackTrace(contentType, stackTrace)
      }

      EventType.ASSERT -> {
        printer.append("Assertion failed: ", contentType)
        printParameters(printer, contentType)
      }
      else -> printParameters(printer, contentType)
    }
    // Every path except END_GROUP reaches here, pairing with startMessage above.
    printer.endMessage()
  }

  private fun printParameters(printer: ConsoleMessageBuilder, contentType: ConsoleViewContentType, startFrom: Int = 0, xmlView: Boolean = true) {
    // Formatting needs startFrom 0 and at least two arguments, so a lone "%d" prints as is.
    // printFormatted calls back with startFrom of at least 1, so it never loops back into
    // formatting.
    if (startFrom == 0 && message.args().size > 1 && hasFormat(message.args().get(0))) {
      printFormatted(printer, contentType)
      return
    }

    // A space goes before every argument except index 0, so leftovers after formatted text are
    // also separated by a space.
    for (i in startFrom..message.args().size - 1) {
      val objectValue = message.args().get(i)
      if (i != 0) {
        printer.append(" ", contentType)
      }
      // Fallback order: object id gives an inspectable value, then primitive value, then
      // description, then the keyword "undefined". Anything else prints nothing.
      val objectId = objectValue.objectId
      if (!objectId.isNullOrEmpty()) {
        val value = ((vm.evaluateContext as EvaluateContextBase<*>).valueManager as WipValueManager).createValue(objectValue)
        printer.printAndStoreValueToInspect(value!!, null, contentType, xmlView)
      }
      else if (objectValue.value() != null) {
        printer.append(objectValue.value().toString(), contentType)
      }
      else if (!StringUtil.isEmpty(objectValue.description)) {
        printer.append(objectValue.description!!, contentType)
      }
      else if (objectValue.type().name == "UNDEFINED") {
        val consoleViewType = ConsoleViewContentType.getConsoleViewType(JavaScriptDebuggerConsoleExecuteActionHandler.KEYWORD_KEY)
        printer.append("undefined", consoleViewType)
      }
    }
  }

  // Expands printf-style specifiers of the first argument using the following arguments
  private fun printFormatted(printer: ConsoleMessageBuilder, contentType: ConsoleViewContentType) {
    // lastIndex marks unprinted literal text, index is the scan position, currentArgument is the
    // next argument to use, and style from %c applies to all later text.
    var lastIndex = 0
    var index = 0
    var currentArgument = 1
    val formatString = "${message.args().get(0).value()}"
    var style: String? = null
    // Stops when the string has no room for another specifier or the arguments run out.
    while (index + 1 < formatString.length && currentArgument < message.args().size) {
      // Moves to the next '%' that is followed by a known specifier character, so "%x" stays
      // literal text.
      while (index + 1 < formatString.length && (formatString[index] != '%' || !isSpecifier(formatString[index + 1]))) {
        index++
      }

      // No specifier remains, so the rest of the string is printed after the loop.
      if (index + 1 == formatString.length) {
        break
      }

      printer.append(formatString.substring(lastIndex, index), contentType, style)
      val argument = message.args().get(currentArgument)

      val c = formatString[index + 1]
      when (c) {
        'd', 'i' -> {
          // The description is preferred over the raw value. "42" gives 42, and "3.7" fails toInt
          // and gives "NaN".
          var value = argument.description
          if (value == null) {
            value = "${argument.value()}"
          }
          val numberContentType = ConsoleViewContentType.getConsoleViewType(JavaScriptDebuggerConsoleExecuteActionHandler.NUMBER_KEY)
          val num = try {
            value.toInt().toString()
          }
          catch (e: Exception) {
            "NaN"
          }
          printer.append(num, numberContentType, style)
          currentArgument++
        }

        'f' -> {
          var value = argument.description
          if (value == null) {
            value = "${argument.value()}"
          }
          val numberContentType = ConsoleViewContentType.getConsoleViewType(JavaScriptDebuggerConsoleExecuteActionHandler.NUMBER_KEY)
          val num = try {
            // Whole numbers gain a fraction, so "3" prints as "3.0".
            value.toFloat().toString()
          }
          catch (e: Exception) {
            "NaN"
          }

          printer.append(num, numberContentType, style)
          currentArgument++
        }

        'o', 'O' -> {
          // If no inspectable value is created, falls back to the argument's text with the current
          // style.
          val value = ((vm.evaluateContext as EvaluateContextBase<*>).valueManager as WipValueManager).createValue(argument)
          if (value != null) {
            printer.printAndStoreValueToInspect(value, null, contentType, false)
          }
          else {
            var v = argument.description
            if (v == null) {
              v = "${argument.value()}"
            }
            printer.append(v, style = style)
          }
          currentArgument++
        }

        's' -> {
          var value = argument.description
          if (value == null) {
            value = "${argument.value()}"
          }
          printer.append(value, style = style)
          currentArgument++
        }

        'c' -> {
          // %c prints nothing itself. It uses up one argument and styles the text after it, so
          // "%cA%s" with "color:red","x" prints "A" and "x" styled.
          style = "${argument.value()}"
          currentArgument++
        }

        else -> printer.append(formatString.substring(index, index + 2), contentType, style)
      }
      // Skips the two-character specifier.
      lastIndex = index + 2
      index = lastIndex
    }
    // When arguments run out early, the remaining specifiers print literally: "%s and %s" with one
    // argument "a" gives "a and %s".
    printer.append(formatString.substring(lastIndex, formatString.length), style = style)
    // Arguments not used by a specifier are printed after the formatted text.
    printParameters(printer, contentType, currentArgument)
  }

  private fun isSpecifier(c: Char): Boolean {
    return c == 's' || c == 'f' || c == 'i' || c == 'd' || c == 'o' || c == 'O' || c == 'c'
  }

  /**
   * Only string arguments count as format strings, and only when they contain one of the same
   * seven specifiers isSpecifier accepts.
   */
  private fun hasFormat(remoteObjectValue: RemoteObjectValue): Boolean {
    if (remoteObjectValue.type() != RemoteObjectValue.Type.STRING) {
      return false
    }
    val s = "${remoteObjectValue.value()}"
    return s.contains("%s") || s.contains("%f") || s.contains("%i") || s.contains("%d") || s.contains("%o") || s.contains("%O") || s.contains("%c")
  }
}
