/*
 * Action that saves all documents and reloads the page in the WIP VM of the current Chrome debug
 * session.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.browserConnection.WebBrowserConnectorBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.ui.AppUIUtil
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.reloadPage
import org.jetbrains.wip.WipVm

private class ReloadPageAction : AnAction(WebBrowserConnectorBundle.message("chrome.reload.page.text"), null, AllIcons.Actions.Restart) {
  override fun update(e: AnActionEvent) {
    // Enabled for any debug session, so for a session that is not a BrowserChromeDebugProcess the
    // action silently does nothing.
    e.presentation.isEnabled = e.getData(XDebugSession.DATA_KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val session = e.getData(XDebugSession.DATA_KEY) ?: return
    val process = session.debugProcess as? BrowserChromeDebugProcess ?: return
    // The VM lookup, the save and the reload run on the event dispatch thread, and the save comes
    // first so the reloaded page sees unsaved editor changes on disk.
    AppUIUtil.invokeOnEdt(Runnable {
      // Does nothing when the active or main VM is absent or is not a WipVm.
      val vm = process.activeOrMainVm as? WipVm ?: return@Runnable
      FileDocumentManager.getInstance().saveAllDocuments()
      reloadPage(vm.commandProcessor)
    })
  }
}
