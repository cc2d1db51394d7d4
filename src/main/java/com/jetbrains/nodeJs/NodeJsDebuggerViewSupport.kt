/*
 * Presents Buffer objects by their length. It evaluates buffer.length in the active or main VM
 * with the value bound to buffer, then hands the string to BufferPresentation. Returning true
 * tells the caller this presentation is taken; false leaves the default presentation.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.debugger.JavaScriptDebuggerViewSupport
import com.intellij.xdebugger.frame.XValueNode
import javax.swing.Icon
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.debugger.values.ObjectValue

/** Shows a Node.js Buffer by its length, e.g. "Buffer[5]", evaluated in the VM being debugged. */
class NodeJsDebuggerViewSupport(private val process: NodeJsDebugProcessBase) : JavaScriptDebuggerViewSupport() {
  override fun computeObjectSpecificPresentation(value: ObjectValue, node: XValueNode, obsolescent: Obsolescent, icon: Icon): Boolean {
    val evaluateContext = process.activeOrMainVm?.evaluateContext
    if (value.className != "Buffer" || evaluateContext == null) {
      return false
    }
    evaluateContext.evaluate("buffer.length", mapOf("buffer" to value))
      .then { it.value.valueString!! }
      .onSuccess(BufferPresentation(obsolescent, node, icon))
    return true
  }
}
