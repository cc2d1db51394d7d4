// Stand-in for the host IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun isEmpty(s: String?) = s.isNullOrEmpty()
  @JvmStatic fun notNullize(s: String?) = s ?: ""
  @JvmStatic fun nullize(s: String?) = if (s.isNullOrEmpty()) null else s
  @JvmStatic fun trimEnd(s: String, suffix: String) = s.removeSuffix(suffix)
  @JvmStatic fun stringHashCode(s: CharSequence): Int = s.fold(0) { h, c -> 31 * h + c.code }
  /**
   * Shortens with three dots, where the IDE's trimMiddle puts a single ellipsis character.
   */
  @JvmStatic fun trimMiddle(s: String, maxLength: Int): String =
    if (s.length <= maxLength) s else s.take(maxLength - 3 - (maxLength - 3) / 2) + "..." + s.takeLast((maxLength - 3) / 2)

  @JvmStatic fun compareVersionNumbers(v1: String?, v2: String?): Int {
    if (v1 == null || v2 == null) return compareValues(v1, v2)
    val (parts1, parts2) = listOf(v1, v2).map { it.split('.', '-', '_') }
    for (i in 0 until maxOf(parts1.size, parts2.size)) {
      val a = parts1.getOrNull(i) ?: return -1
      val b = parts2.getOrNull(i) ?: return 1
      val result = a.toIntOrNull()?.let { n -> b.toIntOrNull()?.let { n.compareTo(it) } } ?: a.compareTo(b)
      if (result != 0) return result
    }
    return 0
  }
}
