// Stand-in for the host IDE's network helpers.
package com.intellij.util.net

import java.io.InputStream
import java.io.OutputStream

object NetUtils {
  /** Copies [length] bytes, or up to the end for -1; the indicator is not used here. */
  @JvmStatic fun copyStreamContent(indicator: Any?, input: InputStream, output: OutputStream, length: Long): Long =
    (if (length < 0) input else input.readNBytes(length.toInt()).inputStream()).copyTo(output)
}
