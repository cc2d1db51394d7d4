package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder

internal class DebuggerServiceInspectSpecialInlinedRunAndLogExceptionLambda1x1(private val closure: DebuggerServiceInspectClosure) : XDebugProcessStarter() {
  override fun start(session: XDebugSession) = ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)!!).let {
    BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), it, null).apply { it.connect(closure.client, closure.tabId, closure.url, false) }
  }
}
