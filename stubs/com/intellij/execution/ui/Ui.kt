// Stand-in for the host IDE's consoles and run tabs: a console records the text it is given, the content manager the tabs it shows; content types by name.
package com.intellij.execution.ui

import com.intellij.execution.Executor
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.Collections
import javax.swing.Icon
import javax.swing.JComponent

interface ConsoleView {
  val component: JComponent
  val text: String
  fun createConsoleActions(): Array<AnAction>
  fun attachToProcess(processHandler: ProcessHandler)
}

/**
 * component and icon are dropped here, unlike the IDE's descriptor, which keeps both.
 */
class RunContentDescriptor(val executionConsole: ConsoleView, val processHandler: ProcessHandler, component: JComponent, val displayName: String, icon: Icon?)

class RunContentManager {
  val allDescriptors: MutableList<RunContentDescriptor> = Collections.synchronizedList(ArrayList())

  /**
   * Only adds the descriptor to allDescriptors and ignores the executor, whereas the IDE opens a
   * run tab.
   */
  fun showRunContent(executor: Executor, descriptor: RunContentDescriptor) { allDescriptors += descriptor }
  fun removeRunContent(executor: Executor, descriptor: RunContentDescriptor) = allDescriptors.remove(descriptor)

  companion object {
    private val KEY = Key.create<RunContentManager>("RunContentManager")
    @JvmStatic fun getInstance(project: Project): RunContentManager = project.putUserDataIfAbsent(KEY, RunContentManager())
  }
}

class ConsoleViewContentType(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val LOG_ERROR_OUTPUT = ConsoleViewContentType("LOG_ERROR_OUTPUT")
    @JvmField val LOG_WARNING_OUTPUT = ConsoleViewContentType("LOG_WARNING_OUTPUT")
    @JvmField val LOG_INFO_OUTPUT = ConsoleViewContentType("LOG_INFO_OUTPUT")
    @JvmField val LOG_DEBUG_OUTPUT = ConsoleViewContentType("LOG_DEBUG_OUTPUT")
    @JvmStatic fun getConsoleViewType(key: String) = ConsoleViewContentType(key)
  }
}
