/*
 * Reads V8's framed debug stream inside Netty. Each decode call consumes as many complete frames
 * as are buffered and leaves a partial one unread for the next call. The first frame's headers
 * become the handshake, and later bodies go to the message consumer as text. Nothing is ever added
 * to out.
 */
package org.jetbrains.v8

import com.intellij.util.Consumer
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import org.jetbrains.debugger.MessagingLogger

/**
 * Splits what V8 sends into header blocks, each followed by a body of Content-Length bytes. The first block is the
 * handshake (its body is empty); each later body is one JSON message.
 */
class V8MessageDecoder(private val handshakeConsumer: Consumer<Handshake>,
                       private val messageConsumer: Consumer<CharSequence>,
                       private val debugMessageQueue: MessagingLogger?) : ByteToMessageDecoder() {
  class Handshake(val v8Version: String?, val embeddingHost: String?)

  private var handshakeDone = false

  override fun decode(context: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
    while (true) {
      val headerEnd = ByteBufUtil.indexOf(HEADER_END, input)
      if (headerEnd == -1) {
        return
      }
      // Each header line splits at its first colon, and a line without one gets an empty value.
      val headers = input.toString(input.readerIndex(), headerEnd - input.readerIndex(), Charsets.US_ASCII).lines()
        .associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
      val bodyStart = headerEnd + HEADER_TERMINATOR_BYTES.size
      val length = headers["Content-Length"]?.toInt() ?: 0
      // Until the whole body has arrived the reader index stays put, so the headers are parsed
      // again on the next call.
      if (input.writerIndex() < bodyStart + length) {
        return
      }
      val body = input.toString(bodyStart, length, Charsets.UTF_8)
      input.readerIndex(bodyStart + length)

      if (handshakeDone) {
        messageConsumer.consume(body)
      }
      else {
        handshakeDone = true
        debugMessageQueue?.add(headers.toString(), "Handshake")
        handshakeConsumer.consume(Handshake(headers["V8-Version"], headers["Embedding-Host"]))
      }
    }
  }
}

private val HEADER_END = io.netty.buffer.Unpooled.wrappedBuffer(HEADER_TERMINATOR_BYTES)
