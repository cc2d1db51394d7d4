package com.jetbrains.nodeJs

import com.jetbrains.debugger.wip.WipRemoteVmConnection
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import java.util.function.Consumer

/** Lets the node process waiting in its debug connector go on; any reply does. */
class ContinueProcess(private val channel: Channel) : Runnable {
  override fun run() {
    // Writes a single byte, '1'.
    channel.writeAndFlush(Unpooled.wrappedBuffer(byteArrayOf('1'.code.toByte())))
  }
}

/** Opens the main VM at the first reported address and lets its process go on once the VM is ready. */
class OpenMainVm(private val handler: NodeDebugPortsHandler, private val vmConnection: WipRemoteVmConnection) :
  Consumer<NodeDebugPortsHandler.DebugConnection> {
  override fun accept(debugConnection: NodeDebugPortsHandler.DebugConnection) {
    // Only a VM that opened lets its process go on. A failed open leaves the process waiting.
    vmConnection.open(debugConnection.debugAddress).onSuccess { handler.continueVm(debugConnection.channel, it) }
  }
}
