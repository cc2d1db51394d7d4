package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection

/** A debug session of a browser page, which can be reloaded. */
open class BrowserChromeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, connection: VmConnection<*>, executionResult: ExecutionResult?) :
  ChromeDebugProcess(session, finder, connection, executionResult)
