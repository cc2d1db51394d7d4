package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

/** Removes the status file when the project's lifetime ends. */
class DeleteStatusFile(private val filePath: Path) : () -> Unit {
  override fun invoke() {
    // Does nothing if the file is already gone, so a second call does no harm.
    Files.deleteIfExists(filePath)
  }
}
