// Stand-in for the host IDE's VM options file lookup: the file's name in the home's bin folder.
package com.intellij.diagnostic

object VMOptions {
  @JvmStatic fun getFileName(): String = "ide64.vmoptions"
}
