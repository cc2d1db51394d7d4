// Stand-in for the host IDE's network helpers.
package com.intellij.util.net

import java.io.*

object NetUtils {
  // The indicator is ignored here; the IDE's version checks it for cancellation.
  @JvmStatic fun copyStreamContent(indicator: Any?, input: InputStream, output: OutputStream, length: Long) =
    (if (length < 0) input else input.readNBytes(length.toInt()).inputStream()).copyTo(output)
}
