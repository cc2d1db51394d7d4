// Stand-in for the host IDE's text console: records the output of the processes attached to it.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl(project: Project, viewer: Boolean) : ConsoleView {
  private val buffer = StringBuffer()
  override val component: JComponent = JPanel()
  override val text: String get() = buffer.toString()

  /**
   * Gives no actions, unlike IntelliJ's console, which offers actions such as soft wraps and
   * scroll to end.
   */
  override fun createConsoleActions(): Array<AnAction> = emptyArray()

  override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { buffer.append(event.text) }
    override fun processTerminated(event: ProcessEvent) { buffer.append("\nProcess finished with exit code ${event.exitCode}\n") }
  })
}
