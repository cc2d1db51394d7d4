// Stand-in for the host IDE's built-in server on 127.0.0.1 (plugin.xml httpRequestHandlers, JSON-RPC at /jsonrpc), client bootstraps, request handlers.
package org.jetbrains.ide

import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import com.intellij.openapi.application.PluginDescriptor
import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.*
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.*
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.util.concurrent.DefaultThreadFactory
import org.jetbrains.io.send
import java.net.InetSocketAddress

class BuiltInServerManager {
  private val eventLoopGroup by lazy { MultiThreadIoEventLoopGroup(0, DefaultThreadFactory("debugger-io", true), NioIoHandler.newFactory()) }
  private val handlers by lazy { PluginDescriptor.elements("httpRequestHandler").map { PluginDescriptor.instantiate(it.getAttributeValue("implementation")) as HttpRequestHandler } }

  /**
   * The port is ephemeral, chosen by the OS on first read, unlike the IDE's built-in server, which
   * defaults to 63342.
   */
  val port: Int by lazy {
    val rpc = BrowserConnectionManager.getInstance().rpcServer!!
    val server = ServerBootstrap().group(eventLoopGroup).channel(NioServerSocketChannel::class.java).childHandler(object : ChannelInitializer<Channel>() {
      override fun initChannel(channel: Channel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), WebSocketServerProtocolHandler("/jsonrpc", null, false, Int.MAX_VALUE), object : SimpleChannelInboundHandler<Any>() {
          override fun channelRead0(context: ChannelHandlerContext, message: Any) {
            if (message is TextWebSocketFrame) rpc.messageReceived(channel, message.text())
            else if (handlers.none { it.isSupported(message as FullHttpRequest) && it.process(QueryStringDecoder(message.uri()), message, context) }) HttpResponseStatus.NOT_FOUND.send(channel, message as HttpRequest)
          }

          override fun userEventTriggered(context: ChannelHandlerContext, event: Any) { if (event is WebSocketServerProtocolHandler.HandshakeComplete) rpc.connected(channel) }

          override fun channelInactive(context: ChannelHandlerContext) { rpc.disconnected(channel) }
        })
      }
    }).bind("127.0.0.1", 0).sync().channel()
    (server.localAddress() as InetSocketAddress).port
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
