/*
 * Turns a list of fetched property values into the variables shown for an object, then passes them
 * on to set its presentation. Values are matched to names in parent.propertiesToShow by index.
 * Entries with no value, or with an undefined value, are dropped.
 */
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.doSetObjectPresentation
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.ObsolescentConsumer
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.values.ValueType

class ObjectPresentationConsumer(
  private val node: Obsolescent,
  obsolescent: Obsolescent,
  private val parent: ComputeObjectSpecificPresentationInlinedOnSuccess
) : ObsolescentConsumer<List<Variable>>(obsolescent) {
  override fun accept(variables: List<Variable>) {
    // Slot i of variables must answer name i of propertiesToShow, and variables needs at least
    // that many entries or get throws.
    val properties = ArrayList<Variable>(parent.propertiesToShow.size)
    var i = 0
    val size = parent.propertiesToShow.size
    while (i < size) {
      val name = parent.propertiesToShow.get(i) as String
      val value = variables.get(i).value
      if (value != null && value.type != ValueType.UNDEFINED) {
        // skip a "name" property whose string value is empty
        if (value.type != ValueType.STRING || name != "name" || !value.valueString.isNullOrEmpty()) {
          properties.add(VariableImpl(name, value))
        }
      }
      i++
    }
    // This runs even when no property survives, so an empty list is passed with the parent's node,
    // object value and icon.
    doSetObjectPresentation(parent.node, properties, parent.objectValue, parent.icon)
  }
}
