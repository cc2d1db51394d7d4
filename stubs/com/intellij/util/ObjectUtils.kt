// Stand-in for the host IDE's object helpers.
package com.intellij.util

object ObjectUtils {
  @JvmStatic fun <T> chooseNotNull(first: T?, second: T?): T? = first ?: second
}
