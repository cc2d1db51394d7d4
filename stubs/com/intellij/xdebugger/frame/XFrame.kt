// Stand-in for the host IDE's debugger tree nodes: a value node that records the presentation it is given, the variables view's way to present a value, and the suspend context base.
package com.intellij.xdebugger.frame

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.debugger.PresentationProvider
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import javax.swing.Icon
import javax.swing.ImageIcon

abstract class XSuspendContext

interface XValueNode {
  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}

open class XValueNodeRecorder : XValueNode, Obsolescent {
  override val isObsolete get() = false
  @Volatile var type: String? = null
  @Volatile var text: String? = null
  @Volatile var hasChildren = false

  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    val renderer = XValuePresentation.XValueTextRecorder()
    presentation.renderValue(renderer)
    set(presentation.type, renderer.text.toString(), hasChildren)
  }

  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) = set(type, value, hasChildren)

  private fun set(type: String?, text: String, hasChildren: Boolean) {
    this.type = type
    this.text = text
    this.hasChildren = hasChildren
  }
}

/** Presents [value] as the variables view does: by the process's view support, else by the value itself, else by its value string; waits up to 5 s for a presentation given later. */
fun presentValue(process: JavaScriptDebugProcess<*>, value: Value) = XValueNodeRecorder().apply {
  val icon = ImageIcon()
  if (!(value is ObjectValue && process.createDebuggerViewSupport().computeObjectSpecificPresentation(value, this, this, icon) ||
        value is PresentationProvider && value.computePresentation(this, icon))) {
    setPresentation(icon, null, value.valueString ?: "$value", value is ObjectValue)
  }
  repeat(250) { if (text == null) Thread.sleep(20) }
}
