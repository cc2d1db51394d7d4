// Stand-in for the host IDE's debugger UI helper: the current session of the event's project.
package com.intellij.xdebugger.impl.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager

object DebuggerUIUtil {
  /**
   * Only the current session; the IDE first takes the session from the event's data context.
   */
  @JvmStatic fun getSession(e: AnActionEvent): XDebugSession? = e.project?.let { XDebuggerManager.getInstance(it).currentSession }
}
