package com.jetbrains.nodeJs

import java.net.InetSocketAddress

internal class NodeJsDebugProcessClosure(private val process: NodeJsDebugProcess) : (InetSocketAddress) -> Unit {
  override fun invoke(it: InetSocketAddress) {
    // Each child connection gets a unique "-N" suffix from the shared counter.
    val childConnection = createRemoteConnection("-" + process.childVmCounter.getAndIncrement())
    process.initChildConnection(childConnection)
    childConnection.open(it).then(NodeJsDebugProcessClosure1x1(this, childConnection))
  }
}
