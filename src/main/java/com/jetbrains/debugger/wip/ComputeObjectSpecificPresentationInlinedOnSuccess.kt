package com.jetbrains.debugger.wip

import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.values.ObjectValue
import javax.swing.Icon

/**
 * Shows [objectValue] by the properties named in [propertiesToShow]: loads its properties and hands them, in that order,
 * to [ObjectPresentationConsumer]; a property the object lacks comes without a value.
 */
class ComputeObjectSpecificPresentationInlinedOnSuccess(val node: XValueNode, val objectValue: ObjectValue, val icon: Icon?,
                                                        val propertiesToShow: List<String>, private val obsolescent: Obsolescent) : Runnable {
  override fun run() {
    val consumer = ObjectPresentationConsumer(obsolescent, obsolescent, this)
    objectValue.properties.onSuccess { variables ->
      consumer.accept(propertiesToShow.map { name -> variables.firstOrNull { it.name == name } ?: VariableImpl(name, null) })
    }
  }
}
