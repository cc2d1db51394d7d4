/*
 * Adds child-process debugging to a Node.js session. Each connectChildProcess call registers a
 * fresh WipRemoteVmConnection with the session and then opens it at the child's inspector address.
 * Once the child's VM is ready, the session prints a notice with the host and port. The returned
 * promise yields that child's WipVm. The constructor casts the connection to the base class's
 * VmConnection<Vm> type.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import java.net.InetSocketAddress
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.WipVm

/**
 * A Node.js process debugged over the Chrome DevTools protocol; the processes it starts are
 * attached as child VMs of the same session.
 */
@Suppress("UNCHECKED_CAST")
class NodeChromeDebugProcess(session: XDebugSession,
                             connection: WipRemoteVmConnection,
                             fileFinder: DebuggableFileFinder,
                             isBreakOnFirstLine: Boolean,
                             executionResult: ExecutionResult? = null)
  : NodeJsDebugProcessBase(session, connection as VmConnection<Vm>, fileFinder, isBreakOnFirstLine, executionResult) {
  fun connectChildProcess(address: InetSocketAddress): Promise<WipVm> {
    val childConnection = WipRemoteVmConnection()
    addConnection(childConnection)
    return childConnection.open(address).onSuccess { session.print("Child process connected at ${address.hostString}:${address.port}\n") }
  }
}
