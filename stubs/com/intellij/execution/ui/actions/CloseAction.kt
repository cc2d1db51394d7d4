// Stand-in for the host IDE's close-tab action: removes the run tab.
package com.intellij.execution.ui.actions

import com.intellij.execution.Executor
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class CloseAction(private val executor: Executor, private val descriptor: RunContentDescriptor, private val project: Project) : AnAction("Close") {
  override fun actionPerformed(e: AnActionEvent) { RunContentManager.getInstance(project).removeRunContent(executor, descriptor) }
}
