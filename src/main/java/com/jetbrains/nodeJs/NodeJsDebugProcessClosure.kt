package com.jetbrains.nodeJs

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.Function
import java.net.InetSocketAddress
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection

internal class NodeJsDebugProcessClosure(private val process: NodeJsDebugProcess) : (InetSocketAddress) -> Unit {
  override fun invoke(it: InetSocketAddress) {
    // Each child connection gets a unique "-N" suffix from the shared counter.
    val childConnection = createRemoteConnection("-" + process.childVmCounter.getAndIncrement())
    process.initChildConnection(childConnection)
    childConnection.open(it).then(NodeJsDebugProcessClosure1x1(this, childConnection))
  }
}

/** Logs a connected child VM; initChildConnection has already tied it to the session. */
internal class NodeJsDebugProcessClosure1x1(@Suppress("unused") closure: NodeJsDebugProcessClosure,
                                            private val connection: RemoteVmConnection<*>) : Function<Vm, Unit> {
  override fun `fun`(vm: Vm) {
    logger<NodeJsDebugProcess>().info("Child process VM connected at ${connection.address}")
  }
}
