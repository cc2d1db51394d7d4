// Stand-in for the host IDE's JavaScript message bundle: its texts are not at hand, so a message is its key followed by its parameters.
package com.intellij.lang.javascript

object JavaScriptBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = (listOf(key) + params).joinToString(" ")
}
