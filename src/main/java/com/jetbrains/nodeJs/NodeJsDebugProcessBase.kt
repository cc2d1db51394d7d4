/*
 * Adds Node.js behaviour to a JavaScript debug process: local-file breakpoint URLs, its own view
 * support, an optional any-first-line breakpoint set before the regular ones, and source map
 * lookup. With break-on-first-line, breakpoint setup is put off until a VM's first synthetic
 * suspend. That suspend stops only at a matching first-line breakpoint and otherwise resumes.
 * Source maps are found through the script's own reference, a data URI or a sibling .map file, and
 * are then decoded by the base class.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JavaScriptDebuggerViewSupport
import com.intellij.javascript.debugger.SyntheticSuspendBreakpointInfo
import com.intellij.javascript.debugger.sourcemap.findSourceMapLocally
import com.intellij.javascript.debugger.sourcemap.getSourceMapUrl
import com.intellij.javascript.debugger.sourcemap.loadFromDataUri
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import java.nio.file.Paths
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.v8.V8Vm

/** The condition of the any-first-line breakpoint, as shipped in the plug-in's jar. */
val ANY_BREAKPOINT_CONDITION: String by lazy {
  // Read once, on first use; used only when the V8 classes are loaded from a jar.
  FileUtil.loadTextAndClose(NodeJsDebugProcessBase::class.java.getResourceAsStream("/JavaScriptDebugger/ChromeConnector/source/com/jetbrains/nodeJs/testCondition.js")!!.reader())
}

/**
 * Set on a VM once its first synthetic suspend has been handled, so the break-on-first-line branch
 * runs once per VM.
 */
val firstSyntheticSuspendProcessedKey: Key<Boolean> = Key.create("js.debugger.nodejs.first.synthetic.suspend.processed")

abstract class NodeJsDebugProcessBase(session: XDebugSession,
                                      connection: VmConnection<Vm>,
                                      fileFinder: DebuggableFileFinder,
                                      private val isBreakOnFirstLine: Boolean,
                                      executionResult: ExecutionResult? = null)
  : JavaScriptDebugProcess<VmConnection<*>>(session, fileFinder, connection, executionResult) {
  override fun isFilesOnlyInLocalFileSystem() = true

  override fun createDebuggerViewSupport(): JavaScriptDebuggerViewSupport = NodeJsDebuggerViewSupport(this)

  override fun isLineRelationshipComputable() = false

  override fun getBreakpointFileUrl(ideaUrl: String) = Urls.newLocalFileUrl(VirtualFileManager.extractPath(ideaUrl))

  // With break-on-first-line, breakpoints are not set up front; getSyntheticSuspend calls
  // initBreakpoints on the first suspend instead.
  override fun checkCanInitBreakpoints() = !isBreakOnFirstLine && super.checkCanInitBreakpoints()

  override fun beforeInitBreakpoints(vm: Vm) {
    if (Registry.`is`("js.debugger.v8.use.any.breakpoint", true)) {
      // matches absolute .js paths outside of node_modules
      val regExp = "^(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))(?!.+[\\/|\\\\]node_modules[\\/|\\\\].+).+\\.js\$";
      // When loaded from a jar, the bundled resource text is used; otherwise the condition file is
      // read from the pre-installed plugins directory.
      val condition = if ("jar" == V8Vm::class.java.getResource("").protocol) ANY_BREAKPOINT_CONDITION else File(PathManager.getPreInstalledPluginsPath(), FileUtil.toSystemDependentName("JavaScriptDebugger/ChromeConnector/source/com/jetbrains/nodeJs/testCondition.js")).readText()
      lineBreakpointManager.setAnyFirstLineBreakpoint(vm, regExp, condition)
    }

    super.beforeInitBreakpoints(vm)
  }

  // on the first synthetic suspend with break-on-first-line, stop only at a matching first-line breakpoint, otherwise resume
  override fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    val vm = context.vm
    // replace only succeeds while the key is still null, so just the first call per VM sets it to
    // true and enters here.
    if (isBreakOnFirstLine && context.breakpointsHit.isEmpty() && vm.replace(firstSyntheticSuspendProcessedKey, null, true)) {
      initBreakpoints()

      var breakpoint: XLineBreakpoint<*>? = null
      if (script.line == 0) {
        findSourceMap(vm, script)

        breakpoint = lineBreakpointManager.findTopFirstLineBreakpoints(context, script.url.toExternalForm()).firstOrNull {
          isActualBreakFile(it, script)
        }
      }

      if (breakpoint == null) {
        // With no matching breakpoint, the VM is resumed and the suspend is skipped.
        resume(vm)
        return SyntheticSuspendBreakpointInfo.SKIP
      }
      else {
        return SyntheticSuspendBreakpointInfo(breakpoint)
      }
    }

    // Later suspends go through normal breakpoint handling, loading a script's source map when
    // needed.
    return processBreakpointsHit(context, script) {
      findSourceMap(vm, it)
    }
  }

  // The own lookup is used only for a V8 VM that is not bootstrapped and lacks its debugger
  // support, and only when neither the VM nor the script supplies a map.
  override fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?) =
    if (sourceMapUrl == null && script.sourceMap == null && vm is V8Vm && !vm.bootstrapped && !vm.hasJbDebuggerSupport) doFindSourceMap(vm, script)
    else super.findSourceMapBeforeAdd(vm, script, sourceMapUrl)

  private fun doFindSourceMap(vm: Vm, script: Script): SourceMap? {
    // nothing to do if the script already has a source map or the VM reports source map URLs itself
    if (script.sourceMap != null || vm is V8Vm && vm.isAbleToReportSourceMapUrl) {
      return null
    }

    if (script.url.isInLocalFileSystem && !script.url.isModuleName) {
      return findSourceMapLocally(script, this)
    }

    var sourceMapData: CharSequence? = null
    var sourceMapFileUrl: Url? = null
    val file = findFile(script) ?: return null
    var url = file.getSourceMapUrl()
    if (url == null) {
      val mapFile = file.parent.findChild("${file.name}.map")
      // The sibling map must not be more than 100 older than the script by timestamp: with the
      // script at 5000, a map at 4950 is used and one at 4899 is rejected.
      if (mapFile == null || mapFile.timeStamp + 100 < file.timeStamp) {
        return null
      }
      sourceMapFileUrl = Urls.newLocalFileUrl(mapFile)
    }
    else {
      if (url.isEmpty()) {
        return null
      }
      if (URLUtil.isDataUri(url)) {
        sourceMapData = loadFromDataUri(url, script.url)
      }
      else {
        // A relative reference is resolved against the script's directory and canonicalised, so
        // "app.js.map" next to /srv/dist/app.js becomes /srv/dist/app.js.map.
        if (!Paths.get(url).isAbsolute) {
          url = "${file.parent.path}/$url"
        }
        sourceMapFileUrl = Urls.newLocalFileUrl(FileUtil.toCanonicalPath(url, '/'))
      }
    }
    // Exactly one of sourceMapFileUrl and sourceMapData is set on every path that reaches here.
    return decodeSourceMap(sourceMapFileUrl, sourceMapData, script)
  }

  private fun findSourceMap(vm: Vm, script: Script) {
    doFindSourceMap(vm, script)?.let {
      sourceMapFound(vm, it, script)
    }
  }
}
