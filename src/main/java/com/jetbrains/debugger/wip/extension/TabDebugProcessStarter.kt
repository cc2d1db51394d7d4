/*
 * Starts the session for a tab the extension asked to inspect. It builds an extension-backed
 * connection for the first Chrome-family browser, which must exist, wraps it in a
 * BrowserChromeDebugProcess, and connects it to the request's client, tab and URL without a
 * preliminary page.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder

internal class TabDebugProcessStarter(private val request: StartTabDebugSession) : XDebugProcessStarter() {
  override fun start(session: XDebugSession) = ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)!!).let {
    BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), it, null).apply { it.connect(request.client, request.tabId, request.url, false) }
  }
}
