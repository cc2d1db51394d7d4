/*
 * Builds a Netty HTTP client pipeline that sends one close request when the channel becomes
 * active, and the next each time a full response arrives. The id queue is made for each channel.
 * When the queue runs out, or on any exception, the channel is closed.
 */
package com.jetbrains.debugger.wip

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpVersion
import java.util.ArrayDeque

/** Closes [tabs], all at one address, one after another over one connection (GET /json/close/<id>), then the connection. */
class ConnectedTabsHandler(private val tabs: List<PageConnection>) : ChannelInitializer<Channel>() {
  override fun initChannel(channel: Channel) {
    // java.util.ArrayDeque refuses null elements, so a tab whose id is null makes this throw
    // NullPointerException.
    val ids = ArrayDeque(tabs.map { it.id })
    // Each response body may be up to 1 shl 16 = 65 536 bytes.
    channel.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(1 shl 16), object : SimpleChannelInboundHandler<FullHttpResponse>() {
      override fun channelActive(context: ChannelHandlerContext) = closeNextTab(context)

      override fun channelRead0(context: ChannelHandlerContext, response: FullHttpResponse) = closeNextTab(context)

      override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
        context.close()
      }

      private fun closeNextTab(context: ChannelHandlerContext) {
        // poll gives null only when the queue is empty. With an empty tab list the channel closes
        // at once, before tabs[0] is ever read.
        val id = ids.poll() ?: run { context.close(); return }
        val request = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/json/close/$id")
        // The browser answers only a loopback or IP Host header.
        request.headers().set(HttpHeaderNames.HOST, "${tabs[0].address.hostString}:${tabs[0].address.port}")
        context.writeAndFlush(request)
      }
    })
  }
}
