// Stand-in for the host IDE's stop action bound to one process.
package com.intellij.execution.actions

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

class StopProcessAction(text: String, icon: Icon?, private val processHandler: ProcessHandler) : AnAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) = processHandler.destroyProcess()
}
