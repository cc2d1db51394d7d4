/*
 * Opens a debug connection to a child Node.js process at an announced address. Each connection
 * gets a log-file suffix from the process's counter and is added to the session before it opens.
 * Once the VM connects, its address is logged.
 */
package com.jetbrains.nodeJs

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.Function
import java.net.InetSocketAddress
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection

internal class OpenChildVm(private val process: NodeJsDebugProcess) : (InetSocketAddress) -> Unit {
  override fun invoke(address: InetSocketAddress) {
    // Suffixes run -0, -1 and so on, in the order the child processes are announced.
    val childConnection = createRemoteConnection("-" + process.childVmCounter.getAndIncrement())
    process.initChildConnection(childConnection)
    childConnection.open(address).then(LogChildVmConnected(childConnection))
  }
}

/** Logs a connected child VM; initChildConnection has already tied it to the session. */
internal class LogChildVmConnected(private val connection: RemoteVmConnection<*>) : Function<Vm, Unit> {
  override fun `fun`(vm: Vm) {
    logger<NodeJsDebugProcess>().info("Child process VM connected at ${connection.address}")
  }
}
