package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection

/** A debug session of a Chrome DevTools protocol VM: a browser page or a Node.js process. */
open class ChromeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, connection: VmConnection<*>, executionResult: ExecutionResult?) :
  JavaScriptDebugProcess<VmConnection<*>>(session, finder, connection, executionResult)
