// Stand-in for the host IDE's line breakpoint: a file URL, a 0-based line and an optional condition.
package com.intellij.xdebugger.breakpoints

open class XLineBreakpoint<P>(val fileUrl: String, val line: Int, val conditionExpression: String? = null) {
  override fun toString() = "$fileUrl:${line + 1}"
}
