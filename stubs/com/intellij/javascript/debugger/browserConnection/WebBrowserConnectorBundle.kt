// Stand-in for the JavaScript plug-in's browser connection message bundle: its texts are not at hand, so a message is its key followed by its parameters.
package com.intellij.javascript.debugger.browserConnection

object WebBrowserConnectorBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = (listOf(key) + params).joinToString(" ")
}
