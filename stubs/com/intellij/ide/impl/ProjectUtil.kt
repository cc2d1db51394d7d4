// Stand-in for the host IDE's project windows: there are none here.
package com.intellij.ide.impl

object ProjectUtil {
  @JvmStatic fun focusProjectWindow(project: com.intellij.openapi.project.Project?, stealFocusIfAppInactive: Boolean) {}
}
