// Stand-in for the host IDE's path helpers.
package com.intellij.util

object PathUtil {
  @JvmStatic fun getParentPath(path: String) = path.replace('\\', '/').substringBeforeLast('/', "")
}
