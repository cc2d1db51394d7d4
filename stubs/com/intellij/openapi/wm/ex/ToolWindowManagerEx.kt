// Stand-in for the host IDE's tool window manager extras.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

object ToolWindowManagerEx {
  @JvmStatic fun hideToolWindowBalloon(id: String, project: Project) = ToolWindowManager.getInstance(project).balloons.remove(id)
}
