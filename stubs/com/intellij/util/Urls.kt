// Stand-in for the host IDE's URL factory: parses encoded and IDE-style URL texts into Url values.
package com.intellij.util

import com.intellij.openapi.vfs.VirtualFile
import java.net.URLDecoder

object Urls {
  private val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/?#]*)([^?#]*)(.*)$")
  private val OPAQUE = Regex("^([a-zA-Z][a-zA-Z0-9+.-]+):([^/].*)$")

  private fun decode(s: String) = if (s.indexOf('%') < 0) s else URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

  @JvmStatic fun parseEncoded(url: String): Url? {
    val m = SCHEME.find(url.trim()) ?: return null
    val (scheme, authority, path, params) = m.destructured
    return if (scheme.equals("file", true)) Url("file", "", decode(authority + path).replace('\\', '/'), params.ifEmpty { null }, null)
    else Url(scheme.lowercase(), authority, decode(path), params.ifEmpty { null }, null)
  }

  @JvmStatic fun newFromEncoded(url: String): Url = parseEncoded(url) ?: newUnparsable(url)

  @JvmStatic fun newFromIdea(url: String): Url {
    parseEncoded(url)?.let { return it }
    OPAQUE.find(url)?.let { if (it.groupValues[1].length > 1) return Url(it.groupValues[1], null, it.groupValues[2], null, null) }
    return newLocalFileUrl(url)
  }

  @JvmStatic fun newHttpUrl(authority: String, path: String?): Url = Url("http", authority, path ?: "", null, null)

  @JvmStatic fun newLocalFileUrl(path: String): Url = Url("file", "", path.replace('\\', '/'), null, null)
  @JvmStatic fun newLocalFileUrl(file: VirtualFile): Url = newLocalFileUrl(file.path)

  @JvmStatic fun newUnparsable(url: String): Url = Url(null, null, url, null, url)

  @JvmStatic fun newUri(scheme: String, path: String): Url = Url(scheme, "", path, null, null)
}
