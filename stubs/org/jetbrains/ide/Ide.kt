// Stand-in for the host IDE's built-in server: client bootstraps on a shared daemon event loop, and the HTTP request handler contract.
package org.jetbrains.ide

import io.netty.bootstrap.Bootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelOption
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.concurrent.DefaultThreadFactory

class BuiltInServerManager {
  private val eventLoopGroup by lazy { MultiThreadIoEventLoopGroup(0, DefaultThreadFactory("debugger-io", true), NioIoHandler.newFactory()) }

  /** The port of the IDE's own HTTP server, from the system property `idea.builtin.server.port`. */
  val port: Int get() = Integer.getInteger("idea.builtin.server.port", 63342)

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
