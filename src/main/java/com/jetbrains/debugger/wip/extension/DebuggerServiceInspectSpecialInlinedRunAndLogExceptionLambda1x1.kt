package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder

/** Debugs the tab that the extension asked the IDE to inspect. */
internal class DebuggerServiceInspectSpecialInlinedRunAndLogExceptionLambda1x1(private val closure: DebuggerServiceInspectClosure) : XDebugProcessStarter() {
  override fun start(session: XDebugSession): XDebugProcess {
    val connection = ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)!!)
    val process = BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), connection, null)
    connection.connect(closure.client, closure.tabId, closure.url, false)
    return process
  }
}
