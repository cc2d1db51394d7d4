package org.jetbrains.v8

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PathUtilRt
import java.util.regex.Pattern

/**
 * Builds a label from a port entry at offset and process arguments after it, e.g. ["9229",
 * "{\"file\": \"/a/app.js\"}"] gives "app.js (pid 9229)".
 */
fun computeName(result: List<String>, offset: Int = 0): String? {
  val port = result.getOrNull(offset)
  val processArgs = result.getOrNull(offset + 1)
  if (processArgs != null) {
    val fileMatcher = FILE_MATCHER.matcher(processArgs)
    if (fileMatcher.find()) {
      return PathUtilRt.getFileName(fileMatcher.group(1)) + " (pid $port)"
    }
    else {
      // second comma-separated entry
      val args = processArgs.split(',')
      if (args.size > 1) {
        return StringUtil.trimMiddle(args[1], 32) + " (pid $port)"
      }
    }
  }
  // With no arguments entry the port alone is returned, or null when absent.
  return port
}

private val FILE_MATCHER = Pattern.compile("\\{\"file\":\\s*\"([^\"]+)\"")
