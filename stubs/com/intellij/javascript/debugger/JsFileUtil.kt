// Stand-in for the JavaScript plug-in's file helpers.
package com.intellij.javascript.debugger

object JsFileUtil {
  /** A title cut in the middle to at most 50 characters. */
  @JvmStatic fun trimTitle(title: String) = if (title.length <= 50) title else title.take(24) + "…" + title.takeLast(25)
}
