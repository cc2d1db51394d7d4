// Stand-in for the host IDE's URI helpers.
package com.intellij.util

object UriUtil {
  @JvmStatic fun trimParameters(url: String) = url.substringBefore('?').substringBefore('#')
}
