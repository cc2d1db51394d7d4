/*
 * Opens a new debug session tab for a Chrome tab reached through a JSON-RPC client, then focuses
 * the project window.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.ide.impl.ProjectUtil
import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.project.Project
import com.intellij.util.Url
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.rpc.LOG

internal class StartTabDebugSession(
  val project: Project,
  val url: Url,
  val client: Client,
  val tabId: Int
) : Runnable {
  override fun run() {
    // Any exception in the block is logged instead of escaping to whoever runs this Runnable.
    LOG.runAndLogException {
      val debuggerManager = XDebuggerManager.getInstance(project)
      // The tab title is the decoded URL without its parameters, passed through trimTitle.
      val title = JsFileUtil.trimTitle(url.trimParameters().toDecodedForm())
      val configurationType = JavascriptDebugConfigurationType.getTypeInstance()
      // Passes this object to TabDebugProcessStarter, which gets the project, url, client and
      // tabId from it.
      debuggerManager.startSessionAndShowTab(title, configurationType.icon, null, false, TabDebugProcessStarter(this))
      ProjectUtil.focusProjectWindow(project, true)
    }
  }
}
