// Stand-in for the host IDE's path helpers.
package com.intellij.util

object PathUtil {
  /** The path up to its last separator; "" for a bare name. */
  @JvmStatic fun getParentPath(path: String) = path.replace('\\', '/').substringBeforeLast('/', "")
}
