/*
 * Adds a debugger action that reloads the browser page of the current debug session. `update`
 * enables it only when the session's debug process is a `BrowserChromeDebugProcess`.
 * `actionPerformed` uses the same check to get that process and, when its vm is a `WipVm`, sends
 * the reload through the vm's command processor.
 */
package com.intellij.javascript.debugger.actions

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.reloadPage
import org.jetbrains.wip.WipVm

class ReloadInBrowserAction : AnAction() {
  init {
    templatePresentation.text = JSDebuggerBundle.message("js.reload.in.browser.text")
    templatePresentation.description = JSDebuggerBundle.message("js.reload.in.browser.description")
    templatePresentation.icon = AllIcons.Actions.Refresh
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = isAvailable(e) {}
  }

  override fun actionPerformed(e: AnActionEvent) {
    isAvailable(e) {
      val vm = it.vm as? WipVm
      if (vm != null) {
        reloadPage(vm.commandProcessor)
      }
    }
  }

  /**
   * Runs the callback only when the check passes and returns the same answer; `update` passes an
   * empty lambda, so there it only tests.
   */
  private inline fun isAvailable(e: AnActionEvent, onAvailableRunnable: (BrowserChromeDebugProcess) -> Unit): Boolean {
    val process = DebuggerUIUtil.getSession(e)?.debugProcess
    if (process is BrowserChromeDebugProcess) {
      onAvailableRunnable(process)
      return true
    }
    return false
  }
}
