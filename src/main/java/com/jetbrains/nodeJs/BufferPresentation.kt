/*
 * Takes a length string and sets the value node's presentation to the given icon with text such as
 * Buffer[16], marked as having children.
 */
package com.jetbrains.nodeJs

import com.intellij.xdebugger.frame.XValueNode
import javax.swing.Icon
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.ObsolescentConsumer

class BufferPresentation(obsolescent: Obsolescent, private val valueNode: XValueNode, private val icon: Icon) : ObsolescentConsumer<String>(obsolescent) {
  override fun accept(length: String) {
    valueNode.setPresentation(icon, null, "Buffer[${length}]", true)
  }
}
