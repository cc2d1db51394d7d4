package com.jetbrains.nodeJs

import com.intellij.util.Function
import java.net.InetSocketAddress
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection

internal class NodeJsDebugProcessClosure(internal val process: NodeJsDebugProcess) : (InetSocketAddress) -> Unit {
  override fun invoke(it: InetSocketAddress) {
    // Each child connection gets a unique "-N" suffix from the shared counter.
    val childConnection = createRemoteConnection("-" + process.childVmCounter.getAndIncrement())
    process.initChildConnection(childConnection)
    childConnection.open(it).then(NodeJsDebugProcessClosure1x1(this, childConnection))
  }
}

/** A child's VM is connected; the session shows it like the main VM's connection. */
internal class NodeJsDebugProcessClosure1x1(private val closure: NodeJsDebugProcessClosure, private val connection: RemoteVmConnection<*>) : Function<Vm, Unit> {
  override fun `fun`(vm: Vm) {
    closure.process.session.print("Child process connected at ${connection.address!!.hostString}:${connection.address!!.port}\n")
  }
}
