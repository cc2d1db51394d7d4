// Stand-in for the host IDE's file-name helpers.
package com.intellij.openapi.util.io

import java.io.File
import java.io.Reader
import java.nio.file.Paths

object FileUtil {
  @JvmStatic fun join(vararg parts: String): String = parts.joinToString(File.separator)
  @JvmStatic fun loadTextAndClose(reader: Reader): String = reader.use { it.readText() }
  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
  @JvmStatic fun toCanonicalPath(path: String, separator: Char): String = Paths.get(path).normalize().toString().replace(File.separatorChar, separator)
}
