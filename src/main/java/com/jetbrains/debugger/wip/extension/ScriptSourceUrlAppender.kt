/*
 * Serves scripts through the built-in HTTP server with a sourceURL comment appended. A request URI
 * carries the fixed prefix, a VM id and the Base64-encoded original URL. process checks that the
 * VM exists and decodes the URL. A pooled thread then fetches the original, appends the sourceURL
 * line, copies the content type and source-map headers, and sends the reply.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.io.BufferExposingByteArrayOutputStream
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.impl.http.DefaultRemoteContentProvider
import com.intellij.util.ObjectUtils
import com.intellij.util.UriUtil
import com.intellij.util.Urls
import com.intellij.util.io.HttpRequests
import com.intellij.util.net.NetUtils
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.CharsetUtil
import java.io.IOException
import java.nio.CharBuffer
import java.util.Base64
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.addNoCache
import org.jetbrains.io.send
import org.jetbrains.rpc.LOG

private class ScriptSourceUrlAppender : HttpRequestHandler() {
  override fun isSupported(request: FullHttpRequest): Boolean {
    return super.isSupported(request) && checkPrefix(request.uri(), "FDFA6052-1C12-4655-B658-0DBF2414422D")
  }

  override fun process(urlDecoder: QueryStringDecoder, inRequest: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val uri = inRequest.uri()
    // the VM id starts right after the "/<prefix>/" part of the URI
    val sourceUrlIndex = uri.indexOf('/', 38 + 1)

    val channel = context.channel()
    // toInt throws NumberFormatException if the id part is not a number.
    val vmId = inRequest.uri().substring(38, sourceUrlIndex).toInt()
    val vm = findVm(vmId)
    // An unknown VM id still counts as handled, but the reply is a 500.
    if (vm == null) {
      HttpResponseStatus.INTERNAL_SERVER_ERROR.send(channel, inRequest)
      return true
    }

    // Everything after the id slash is the Base64 form of the original URL, decoded to a UTF-8
    // string.
    val originalUrl = String(Base64.getDecoder().decode(inRequest.uri().substring(sourceUrlIndex + 1)), Charsets.UTF_8)

    // The fetch runs off the network thread, and the channel and request are captured so the reply
    // can be sent from there.
    ApplicationManager.getApplication().executeOnPooledThread(Runnable {
      try {
        DefaultRemoteContentProvider.addRequestTuner(Urls.newFromEncoded(originalUrl), HttpRequests.request(originalUrl))
          .connect(object : HttpRequests.RequestProcessor<Void?> {
          override fun process(request: HttpRequests.Request): Void? {
            val connection = request.connection

            val contentLength = connection.contentLengthLong
            // Presized to the reported length when it is positive, otherwise to 16384 bytes when
            // the length is unknown or zero.
            val out = BufferExposingByteArrayOutputStream(if (contentLength > 0) contentLength.toInt() else 16384)
            NetUtils.copyStreamContent(null, connection.inputStream, out, contentLength)
            // The internal buffer can be larger than the data written, so only out.size() bytes
            // are decoded.
            val content = String(out.internalBuffer, 0, out.size(), Charsets.UTF_8)

            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                                                   ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT,
                                                                            CharBuffer.wrap("$content\n//# sourceURL=${UriUtil.trimParameters(originalUrl)}"),
                                                                            CharsetUtil.UTF_8))
            response.addNoCache()
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, connection.getHeaderField("Content-Type"))

            // X-SourceMap wins over SourceMap when both are present, and the chosen value is sent
            // back under both header names.
            val sourceMapHeader = ObjectUtils.chooseNotNull<String?>(connection.getHeaderField("X-SourceMap"), connection.getHeaderField("SourceMap"))
            if (!StringUtil.isEmpty(sourceMapHeader)) {
              response.headers().set("X-SourceMap", sourceMapHeader)
              response.headers().set("SourceMap", sourceMapHeader)
            }

            response.send(channel, inRequest)
            return null
          }
        })
      }
      catch (e: IOException) {
        LOG.error(e)
        HttpResponseStatus.INTERNAL_SERVER_ERROR.send(channel, inRequest)
      }
    })
    // Returns before the fetch completes, because the reply is always sent later from the pooled
    // thread.
    return true
  }
}
