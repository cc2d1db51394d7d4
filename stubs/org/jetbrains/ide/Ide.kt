// Stand-in for the host IDE's built-in server: an HTTP server on 127.0.0.1 for the plugin.xml httpRequestHandler entries and the JSON-RPC web socket (/jsonrpc), client bootstraps on a shared daemon event loop, and the HTTP request handler contract.
package org.jetbrains.ide

import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import com.intellij.openapi.application.PluginDescriptor
import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import org.jetbrains.io.send
import io.netty.util.concurrent.DefaultThreadFactory

class BuiltInServerManager {
  private val eventLoopGroup by lazy { MultiThreadIoEventLoopGroup(0, DefaultThreadFactory("debugger-io", true), NioIoHandler.newFactory()) }

  private val handlers by lazy { PluginDescriptor.elements("httpRequestHandler").map { PluginDescriptor.instantiate(it.getAttributeValue("implementation")) as HttpRequestHandler } }

  /** The port of the IDE's own HTTP server, started on first use. */
  val port: Int by lazy {
    val rpcServer = BrowserConnectionManager.getInstance().rpcServer!!
    ServerBootstrap().group(eventLoopGroup).channel(NioServerSocketChannel::class.java).childHandler(object : ChannelInitializer<Channel>() {
      override fun initChannel(channel: Channel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), WebSocketServerProtocolHandler("/jsonrpc", null, false, Int.MAX_VALUE),
                                   object : SimpleChannelInboundHandler<Any>() {
          override fun channelRead0(context: ChannelHandlerContext, message: Any) {
            if (message !is FullHttpRequest) rpcServer.messageReceived(context.channel(), (message as TextWebSocketFrame).text())
            else if (handlers.none { it.isSupported(message) && it.process(QueryStringDecoder(message.uri()), message, context) }) HttpResponseStatus.NOT_FOUND.send(context.channel(), message)
          }

          override fun userEventTriggered(context: ChannelHandlerContext, event: Any) {
            if (event is WebSocketServerProtocolHandler.HandshakeComplete) rpcServer.connected(context.channel())
          }

          override fun channelInactive(context: ChannelHandlerContext) { rpcServer.disconnected(context.channel()) }
        })
      }
    }).bind("127.0.0.1", 0).sync().channel().localAddress().let { (it as java.net.InetSocketAddress).port }
  }

  fun createClientBootstrap(): Bootstrap = Bootstrap().group(eventLoopGroup).channel(NioSocketChannel::class.java).option(ChannelOption.TCP_NODELAY, true)

  companion object {
    private val instance = BuiltInServerManager()
    @JvmStatic fun getInstance() = instance
  }
}

abstract class HttpRequestHandler {
  open fun isSupported(request: FullHttpRequest): Boolean = request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD

  /** True when the request was answered. */
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean

  companion object {
    /** Whether [uri] is `/prefix`, `/prefix/…` or `/prefix?…`. */
    @JvmStatic fun checkPrefix(uri: String, prefix: String): Boolean =
      uri.startsWith("/$prefix") && (uri.length == prefix.length + 1 || uri[prefix.length + 1] == '/' || uri[prefix.length + 1] == '?')
  }
}
