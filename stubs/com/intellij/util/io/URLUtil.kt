// Stand-in for the host IDE's URL helpers.
package com.intellij.util.io

object URLUtil {
  @JvmStatic fun isDataUri(value: String) = value.startsWith("data:")
}
