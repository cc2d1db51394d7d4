// Stand-in for the JavaScript plug-in's source map lookup: a script file's sourceMappingURL comment, data: URI maps, local maps.
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import java.io.File
import java.net.URLDecoder
import java.nio.file.Paths
import java.util.Base64
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap

private val SOURCE_MAPPING_URL = Regex("""^\s*//[#@]\s*sourceMappingURL=(\S*)\s*$""", RegexOption.MULTILINE)

fun VirtualFile.getSourceMapUrl(): String? = SOURCE_MAPPING_URL.findAll(File(path).readText()).lastOrNull()?.groupValues?.get(1)

fun loadFromDataUri(url: String, @Suppress("UNUSED_PARAMETER") scriptUrl: Url?): CharSequence? {
  val comma = url.indexOf(',').takeIf { it > 0 } ?: return null
  val data = url.substring(comma + 1)
  return if (url.substring(0, comma).endsWith(";base64")) String(Base64.getDecoder().decode(data)) else URLDecoder.decode(data, Charsets.UTF_8)
}

fun findSourceMapLocally(script: Script, debugProcess: JavaScriptDebugProcess<*>): SourceMap? {
  val file = LocalFileSystem.getInstance().findFileByPath(script.url.path) ?: return null
  val url = file.getSourceMapUrl()?.takeIf { it.isNotEmpty() } ?: return null
  return if (URLUtil.isDataUri(url)) debugProcess.decodeSourceMap(null, loadFromDataUri(url, script.url), script)
  else debugProcess.decodeSourceMap(Urls.newLocalFileUrl(Paths.get(file.parent.path).resolve(url).normalize().toString()), null, script)
}
