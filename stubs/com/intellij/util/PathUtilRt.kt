// Stand-in for the host IDE's path string helpers.
package com.intellij.util

object PathUtilRt {
  @JvmStatic fun getFileName(path: String): String = path.substring(maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
}
