/*
 * Collects Node debug addresses and attaches them to a debug process. Addresses arrive either as
 * decimal port text read from a channel or through the gateway listener callback, which carries no
 * channel. The first address completes firstPortFuture and is used for the main VM once
 * setDebugProcess is called. Later addresses become child VMs, buffered under lock until a process
 * is set. A child found through a channel gets a ready listener on its VM.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.util.Function
import com.jetbrains.debugger.wip.WipRemoteVmConnection

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.concurrent.CompletableFuture

import org.jetbrains.wip.WipVm

/**
 * Sharable, so one instance may sit in several pipelines; its mutable state is guarded by lock or
 * held in the future.
 */
@ChannelHandler.Sharable
class NodeDebugPortsHandler : ChannelInboundHandlerAdapter(), NodeDebugConnectionGateway.DebugSessionAddressListener {

  private val firstPortFuture = CompletableFuture<DebugConnection>()
  private val lock = Any()
  /**
   * Addresses seen before setDebugProcess is called; setDebugProcess drains and clears this list
   * under lock.
   */
  private val openedConnections = ArrayList<DebugConnection>()
  private var debugProcess: NodeChromeDebugProcess? = null

  /**
   * The whole message is taken as one port: the bytes "9229" give port 9229 on the Node loopback
   * address. Text such as "9229\n" or "abc" throws NumberFormatException, and the buffer is still
   * released in finally.
   */
  override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
    val byteBuf = msg as ByteBuf
    try {
      val s = byteBuf.toString(StandardCharsets.UTF_8)
      val debugPort = Integer.parseInt(s)
      val debugAddress = getDebugAddress(debugPort)
      processNewDebugAddress(DebugConnection(debugAddress, ctx.channel()))
    } finally {
      byteBuf.release()
    }
  }

  private fun processNewDebugAddress(debugConnection: DebugConnection) {
    // The first address completes firstPortFuture and never becomes a child VM; of two racing
    // callers only the one whose complete wins returns here.
    if (firstPortFuture.complete(debugConnection)) {
      return
    }

    synchronized(lock) {
      val process = debugProcess
      if (process != null) {
        addChildVm(process, debugConnection)
      } else {
        openedConnections.add(debugConnection)
      }
    }
  }

  /**
   * Gateway addresses carry no channel, so their VMs get no ready listener.
   */
  fun continueVm(channel: Channel?, vm: WipVm) {
    if (channel != null) {
      vm.addReadyListener(ContinueProcess(channel))
    }
  }

  fun setDebugProcess(debugProcess: NodeChromeDebugProcess) {
    val vmConnection = debugProcess.connection as WipRemoteVmConnection
    // If the first address has already arrived, thenAccept runs OpenMainVm at once on this thread;
    // otherwise it runs when that address arrives.
    firstPortFuture.thenAccept(OpenMainVm(this, vmConnection))
    // Setting the process and draining the buffer under one lock means a concurrently processed
    // address is either buffered before the drain or sees the process, never neither.
    synchronized(lock) {
      this.debugProcess = debugProcess
      openedConnections.forEach { addChildVm(debugProcess, it) }
      openedConnections.clear()
    }
  }

  private fun addChildVm(process: NodeChromeDebugProcess, debugConnection: DebugConnection) {
    process.connectChildProcess(debugConnection.debugAddress).then(object : Function<WipVm, Unit> {
      override fun `fun`(vm: WipVm) {
        continueVm(debugConnection.channel, vm)
      }
    })
   }

  private fun getDebugAddress(debugPort: Int): InetSocketAddress {
    return InetSocketAddress(NodeCommandLineUtil.getNodeLoopbackAddress(), debugPort)
  }

  override fun newDebugSessionAddress(debugSessionAddress: InetSocketAddress) {
    processNewDebugAddress(DebugConnection(debugSessionAddress, null))
  }

  class DebugConnection(val debugAddress: InetSocketAddress, val channel: Channel?)
}
