// Stand-in for the host IDE's debugger tree nodes: a value node that records the presentation it is given, and the suspend context base.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.frame.presentation.XValuePresentation
import javax.swing.Icon

abstract class XSuspendContext

interface XValueNode {
  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}

open class XValueNodeRecorder : XValueNode {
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
