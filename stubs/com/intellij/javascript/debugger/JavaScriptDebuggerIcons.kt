// Stand-in for the JavaScript plug-in's debugger icons: no UI here, so none.
package com.intellij.javascript.debugger

import javax.swing.Icon

object JavaScriptDebuggerIcons {
  @JvmField val JavaScript_remote_debug_configuration: Icon? = null
}
