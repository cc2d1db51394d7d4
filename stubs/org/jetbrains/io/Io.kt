// Stand-in for the script-debugger library's I/O helpers: a Gson-based JSON reader, netty handlers and HTTP reply helpers.
package org.jetbrains.io

import com.google.gson.stream.JsonReader
import com.intellij.openapi.diagnostic.Logger
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion

class JsonReaderEx(text: CharSequence) : JsonReader(java.io.StringReader(text.toString())) {
  init { isLenient = true }
}

fun writeIntAsAscii(value: Int, buffer: ByteBuf) {
  buffer.writeCharSequence(value.toString(), Charsets.US_ASCII)
}

@ChannelHandler.Sharable
class ChannelExceptionHandler private constructor() : ChannelInboundHandlerAdapter() {
  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    Logger.getInstance(ChannelExceptionHandler::class.java).warn(cause.message, cause)
    context.channel().close()
  }

  companion object {
    private val instance = ChannelExceptionHandler()
    @JvmStatic fun getInstance(): ChannelHandler = instance
  }
}

fun HttpResponse.addNoCache(): HttpResponse {
  headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache, no-store, must-revalidate, max-age=0")
  headers().set(HttpHeaderNames.PRAGMA, "no-cache")
  return this
}

fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  if (this is FullHttpResponse) HttpUtil.setContentLength(this, content().readableBytes().toLong())
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  HttpUtil.setKeepAlive(this, keepAlive)
  val future = channel.writeAndFlush(this)
  if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
}

fun HttpResponseStatus.send(channel: Channel, request: HttpRequest?) =
  DefaultFullHttpResponse(HttpVersion.HTTP_1_1, this, Unpooled.copiedBuffer(toString(), Charsets.UTF_8)).send(channel, request)
