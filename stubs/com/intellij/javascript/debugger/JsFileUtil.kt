// Stand-in for the JavaScript plug-in's file helpers: titles are shown whole.
package com.intellij.javascript.debugger

object JsFileUtil {
  @JvmStatic fun trimTitle(title: String) = title
}
