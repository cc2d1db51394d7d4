/*
 * Relays Node debug connections through loopback ports. One server accepts remote debug
 * connections. For each one, a proxy server is bound on another ephemeral loopback port, and its
 * address is announced to the registered listeners. The first client that connects to that proxy
 * becomes the outbound side, and bytes are then copied both ways. AUTO_READ is off, so each read
 * must be requested explicitly. Closing either end flush-closes the other, and all servers share
 * one event loop group held in the companion.
 */
package com.jetbrains.nodeJs

import com.intellij.openapi.diagnostic.Logger

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.util.ReferenceCountUtil

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NodeDebugConnectionGateway {

  companion object {
    /**
     * Shared by the gateway server and by every proxy server of every instance; nothing in this
     * class shuts it down.
     */
    val eventLoopGroup = NioEventLoopGroup()

    val LOG = Logger.getInstance(NodeDebugConnectionGateway::class.java)

    /**
     * Closes only after pending writes go out. On an active channel an empty write is flushed, and
     * the close runs when that write completes; an inactive channel is closed at once. Callers may
     * chain on the returned future, as inboundChannelInactive does.
     */
    fun flushAndClose(channel: Channel): ChannelFuture {
      if (channel.isActive) {
        return channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE)
      } else {
        return channel.close()
      }
    }
  }

  private val gatewayServerChannel: Channel
  val serverPort: Int

  /**
   * Copy-on-write, so fireNewDebugSessionAddress iterates over a snapshot even while listeners are
   * being added from another thread.
   */
  private val listeners = CopyOnWriteArrayList<DebugSessionAddressListener>()

  /**
   * Keyed by the accepted remote channel; entries are added in RemoteDebugHandler.channelActive
   * and removed in its channelInactive.
   */
  private val proxyByChannelMap = ConcurrentHashMap<Channel, SingleClientProxy>()

  init {
    // sync() blocks until the bind finishes, so serverPort is valid once the constructor returns;
    // a bind failure is thrown from here.
    gatewayServerChannel = ServerBootstrap()
        .group(eventLoopGroup)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {

          override fun initChannel(ch: SocketChannel) {
            ch.pipeline().addLast(RemoteDebugHandler())
          }
        })
        .childOption(ChannelOption.AUTO_READ, false)
        .bind(InetAddress.getLoopbackAddress(), 0)
        .sync().channel()
    // Binding to port 0 lets the OS pick a free port; the actual port, say 54321, is read back
    // from the bound address.
    serverPort = (gatewayServerChannel.localAddress() as InetSocketAddress).port

    LOG.info("Gateway server is listening on " + gatewayServerChannel.localAddress())
  }

  fun addListener(listener: DebugSessionAddressListener) {
    listeners.add(listener)
  }

  private fun fireNewDebugSessionAddress(debugSessionAddress: InetSocketAddress) {
    for (listener in listeners) {
      listener.newDebugSessionAddress(debugSessionAddress)
    }
  }

  /**
   * Closes the listening sockets of the gateway and of each proxy still in the map; connections
   * already accepted are not closed here.
   */
  fun shutdown() {
    gatewayServerChannel.close()
    proxyByChannelMap.values.forEach { it.shutdown() }
  }

  /**
   * Pairs one accepted remote connection (inboundChannel) with at most one client of its own proxy
   * port (outboundChannel).
   */
  inner class SingleClientProxy(val inboundChannel: Channel) {

    inner class SingleClientChannelHandler : ChannelInboundHandlerAdapter() {

      override fun channelActive(ctx: ChannelHandlerContext) {
        // Only the first client is relayed; a second connection to the same proxy port is closed
        // right away, and its later channelInactive is ignored.
        if (outboundChannel != null) {
          LOG.error("Too many channels, skipping all except the first one")
          ctx.channel().close()
          return
        }
        outboundChannel = ctx.channel()
        // One read is requested on each side to start the relay; no remote data is read before the
        // outbound client exists.
        inboundChannel.read()
        ctx.channel().read()
      }

      override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // Data from the outbound client goes to the remote side. No next read is requested here;
        // ReadNextFromIde is attached to the write's future instead.
        inboundChannel.writeAndFlush(msg).addListener(ReadNextFromIde(ctx))
      }

      override fun channelInactive(ctx: ChannelHandlerContext?) {
        // A refused later client going away leaves the remote side open.
        if (ctx?.channel() === outboundChannel) {
          flushAndClose(inboundChannel)
        }
      }

      override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        LOG.error("Exception when reading/writing IDE channel", cause)
        flushAndClose(ctx.channel())
      }
    }

    private val proxyServerChannel: Channel
    /**
     * Set once, by the first accepted client, and null until then; RemoteDebugHandler.channelRead
     * treats null as an error.
     */
    var outboundChannel: Channel? = null

    /**
     * Binding starts in the constructor, which runs on an event loop thread, so it is not waited for;
     * the port is announced once bound.
     */
    init {
      proxyServerChannel = ServerBootstrap()
          .group(eventLoopGroup)
          .channel(NioServerSocketChannel::class.java)
          .childOption(ChannelOption.AUTO_READ, false)
          .childHandler(SingleClientChannelInitializer(this))
          .bind(InetAddress.getLoopbackAddress(), 0)
          .addListener(ChannelFutureListener { future ->
            val socketAddress = future.channel().localAddress() as InetSocketAddress
            LOG.info("Single client proxy is listening on " + socketAddress)
            // Listeners get the proxy's own address, not the remote peer's, on the thread that
            // completes the bind.
            fireNewDebugSessionAddress(socketAddress)
          }).channel()
    }

    /**
     * Called when the remote side closes. The outbound client is flush-closed first, and
     * ShutdownProxy is attached to that close; without an outbound client nothing happens.
     */
    fun inboundChannelInactive() {
      val outboundChannel = this.outboundChannel
      if (outboundChannel != null) {
        flushAndClose(outboundChannel).addListener(ShutdownProxy(this))
      }
    }

    fun shutdown() {
      proxyServerChannel.close()
    }
  }

  private inner class RemoteDebugHandler : ChannelInboundHandlerAdapter() {

    override fun channelActive(ctx: ChannelHandlerContext) {
      // Proxy is created per remote connection; this runs on the event loop thread, so its bind is
      // not waited for.
      proxyByChannelMap[ctx.channel()] = SingleClientProxy(ctx.channel())
    }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
      // A missing proxy or outbound channel shuts down the whole gateway, not just this
      // connection.
      val proxy = proxyByChannelMap[ctx.channel()]
      if (proxy == null) {
        LOG.error("Proxy not found, closing")
        shutdown()
        return
      }

      val outboundChannel = proxy.outboundChannel
      if (outboundChannel == null) {
        LOG.error("Outbound channel not initialized, closing")
        shutdown()
        return
      }

      // Data for an inactive peer is logged and released.
      if (outboundChannel.isActive) {
        // Remote data goes to the outbound client, and ReadNextFromRemote gets both channels once
        // the write completes.
        outboundChannel.writeAndFlush(msg).addListener(ReadNextFromRemote(ctx, outboundChannel))
      } else {
        LOG.info("Outbound channel is not active")
        ReferenceCountUtil.release(msg)
      }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      LOG.error("Exception when reading/writing remote debug session channel", cause)
      flushAndClose(ctx.channel())
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
      // remove returns null for a channel that was never registered, so the proxy is notified at
      // most once.
      val proxy = proxyByChannelMap.remove(ctx.channel())
      proxy?.inboundChannelInactive()
    }
  }

  interface DebugSessionAddressListener {
    fun newDebugSessionAddress(debugSessionAddress: InetSocketAddress)
  }
}
