// Stand-in for the JavaScript plug-in's object presentation in the debugger tree: the node shows the chosen properties as "{name: value, …}".
package com.intellij.javascript.debugger

import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.ObjectValue
import javax.swing.Icon

fun doSetObjectPresentation(node: XValueNode, properties: List<Variable>, objectValue: ObjectValue, icon: Icon?) =
  node.setPresentation(icon, objectValue.className, properties.joinToString(", ", "{", "}") { "${it.name}: ${it.value?.valueString}" }, true)
