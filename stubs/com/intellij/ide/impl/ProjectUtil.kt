// Stand-in for the host IDE's project window helpers: there are no windows here.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

object ProjectUtil {
  @JvmStatic fun focusProjectWindow(project: Project?, stealFocusIfAppInactive: Boolean) {}
}
