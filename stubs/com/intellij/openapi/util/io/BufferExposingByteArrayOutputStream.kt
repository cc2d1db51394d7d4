// Stand-in for the host IDE's byte stream with a readable buffer.
package com.intellij.openapi.util.io

class BufferExposingByteArrayOutputStream(size: Int) : java.io.ByteArrayOutputStream(size) {
  val internalBuffer: ByteArray get() = buf
}
