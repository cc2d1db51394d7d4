// Stand-in for the host IDE's path helpers: create a file with its parents, write text.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

fun Path.write(text: String): Path = Files.writeString(this, text)
fun Path.readText(): String = Files.readString(this)
