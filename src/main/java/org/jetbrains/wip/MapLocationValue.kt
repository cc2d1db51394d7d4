/*
 * Adapts a raw map of location fields to LocationValue; line and column arrive as Double and are
 * rounded to Int.
 */
package org.jetbrains.wip

import org.jetbrains.wip.protocol.debugger.LocationValue

internal class MapLocationValue(private val value: Map<*, *>) : LocationValue {
  override val lineNumber: Int = Math.round(value.get("lineNumber") as Double).toInt()
  override val columnNumber: Int = Math.round(value.get("columnNumber") as Double).toInt()

  override fun scriptId() = value.get("scriptId") as String
}
