package com.jetbrains.nodeJs

import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel

/** Reads the next message from the IDE once the last one reached the remote side; a failed write closes the remote channel. */
class ReadNextFromIde(private val ctx: ChannelHandlerContext) : ChannelFutureListener {
  override fun operationComplete(future: ChannelFuture) {
    if (future.isSuccess) {
      // Exactly one more read per completed write, so a single message is in flight at a time.
      ctx.channel().read()
    }
    else {
      // Closes the channel that failed the write.
      future.channel().close()
    }
  }
}

/** Reads the next message from the remote side once the last one reached the IDE; a failed write closes the IDE channel. */
class ReadNextFromRemote(private val ctx: ChannelHandlerContext, private val outboundChannel: Channel) :
  ChannelFutureListener {
  override fun operationComplete(future: ChannelFuture) {
    if (future.isSuccess) {
      ctx.channel().read()
    }
    else {
      outboundChannel.close()
    }
  }
}

/** Each connection accepted on a proxy port gets its own handler. */
class SingleClientChannelInitializer(private val proxy: NodeDebugConnectionGateway.SingleClientProxy) :
  ChannelInitializer<SocketChannel>() {
  override fun initChannel(ch: SocketChannel) {
    // Each connection gets a new handler instance.
    ch.pipeline().addLast(proxy.SingleClientChannelHandler())
  }
}

/** Closes the proxy port once the IDE-side connection is closed. */
class ShutdownProxy(private val proxy: NodeDebugConnectionGateway.SingleClientProxy) :
  ChannelFutureListener {
  override fun operationComplete(future: ChannelFuture) {
    // Runs whether or not the close succeeded.
    proxy.shutdown()
  }
}
