// Stand-in for the host IDE's byte stream whose buffer is read without a copy.
package com.intellij.openapi.util.io

import java.io.ByteArrayOutputStream

class BufferExposingByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {
  val internalBuffer: ByteArray get() = buf
}
