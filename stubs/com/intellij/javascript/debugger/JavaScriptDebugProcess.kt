// Stand-in for the JavaScript plug-in's debug process: a debug process over VM connections that sets the session's line breakpoints and records pauses and console messages to the session.
package com.intellij.javascript.debugger

import com.google.gson.JsonParser
import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.ObjectValue
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project): VirtualFile?
  fun getRemoteUrls(file: VirtualFile): List<Url> = emptyList()
}

open class JavaScriptDebuggerViewSupport {
  open fun computeObjectSpecificPresentation(value: ObjectValue, node: XValueNode, obsolescent: Obsolescent, icon: Icon): Boolean = false
}

open class SyntheticSuspendBreakpointInfo(val breakpoint: XLineBreakpoint<*>?) {
  companion object {
    @JvmField val SKIP = SyntheticSuspendBreakpointInfo(null)
  }
}

class JavaScriptSuspendContext(val context: SuspendContext<*>, val script: Script?) : XSuspendContext() {
  override fun toString(): String {
    val frame = context.topFrame
    val place = "${script?.url ?: "?"}:${(frame?.line ?: -1) + 1}:${(frame?.column ?: -1) + 1}"
    return context.exceptionData?.let { "$place on exception ${it.exceptionMessage}" } ?: place
  }
}

open class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession,
                                                      val finder: DebuggableFileFinder,
                                                      val connection: C,
                                                      executionResult: ExecutionResult?) : XDebugProcess(session) {
  val project: Project get() = session.project
  val lineBreakpointManager = LineBreakpointManager()
  val consolePrinter = ConsolePrinter(session.consoleText)
  private val vms = CopyOnWriteArrayList<Vm>()

  val vm: Vm? get() = connection.vm
  val activeOrMainVm: Vm? get() = (session.suspendContext as? JavaScriptSuspendContext)?.context?.vm ?: vm

  private val debugListener = object : DebugEventListener {
    override fun suspended(context: SuspendContext<*>) {
      val script = context.topFrame?.let { context.vm.scriptManager.getScript(it) }
      val info = if (script == null) null else getSyntheticSuspend(context, script)
      if (info === SyntheticSuspendBreakpointInfo.SKIP) return
      val suspendContext = JavaScriptSuspendContext(context, script)
      val breakpoint = info?.breakpoint
      if (breakpoint == null) session.positionReached(suspendContext) else session.breakpointReached(breakpoint, null, suspendContext)
    }

    override fun resumed(vm: Vm) = session.sessionResumed()

    override fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) {
      findSourceMapBeforeAdd(vm, script, sourceMapUrl)?.let { sourceMapFound(vm, it, script) }
    }

    override fun consoleMessage(message: ConsoleMessage) = consolePrinter.print(message)
  }

  init {
    addConnection(connection)
    connection.stateChanged {
      session.print("${it.message}\n")
      if (it.status == ConnectionStatus.DISCONNECTED || it.status == ConnectionStatus.DETACHED || it.status == ConnectionStatus.CONNECTION_FAILED) session.stop()
    }
  }

  fun addConnection(connection: VmConnection<*>) {
    connection.addDebugListener(debugListener)
    connection.executeOnStart { vm ->
      vms.add(vm)
      beforeInitBreakpoints(vm)
      if (checkCanInitBreakpoints()) lineBreakpointManager.setBreakpoints(vm)
    }
  }

  open fun isFilesOnlyInLocalFileSystem() = false
  open fun createDebuggerViewSupport() = JavaScriptDebuggerViewSupport()
  open fun isLineRelationshipComputable() = true
  open fun getBreakpointFileUrl(ideaUrl: String): Url = Urls.newFromIdea(ideaUrl)
  open fun checkCanInitBreakpoints() = true
  open fun beforeInitBreakpoints(vm: Vm) {}

  open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? = processBreakpointsHit(context, script) {}

  open fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? = null

  fun initBreakpoints() = vms.forEach { lineBreakpointManager.setBreakpoints(it) }

  fun isActualBreakFile(breakpoint: XLineBreakpoint<*>, script: Script) = getBreakpointFileUrl(breakpoint.fileUrl).equalsIgnoreParameters(script.url)

  fun resume(vm: Vm): Promise<*> = vm.suspendContextManager.continueVm(StepAction.CONTINUE)

  fun processBreakpointsHit(context: SuspendContext<*>, script: Script, beforeResolve: (Script) -> Unit): SyntheticSuspendBreakpointInfo? {
    if (context.breakpointsHit.isEmpty()) return null
    beforeResolve(script)
    return context.breakpointsHit.firstNotNullOfOrNull { lineBreakpointManager.lineBreakpoint(it) }?.let { SyntheticSuspendBreakpointInfo(it) }
           ?: SyntheticSuspendBreakpointInfo.SKIP.also { resume(context.vm) }
  }

  fun findFile(script: Script): VirtualFile? = finder.findFile(script.url, project)

  /**
   * Reads only the map's sources, resolving each against the map file's folder, or the script's
   * folder for inline data. Any failure gives null. The mappings are not decoded, unlike the
   * plug-in's decoder.
   */
  fun decodeSourceMap(sourceMapFileUrl: Url?, sourceMapData: CharSequence?, script: Script): SourceMap? = try {
    val text = sourceMapData?.toString() ?: Files.readString(Paths.get(sourceMapFileUrl!!.path))
    val base = Paths.get((sourceMapFileUrl ?: script.url).path).parent
    SourceMap(sourceMapFileUrl, JsonParser.parseString(text).asJsonObject.getAsJsonArray("sources").map { Urls.newLocalFileUrl(base.resolve(it.asString).normalize().toString()) })
  }
  catch (e: Exception) { null }

  fun sourceMapFound(vm: Vm, sourceMap: SourceMap, script: Script) { script.sourceMap = sourceMap }

  private fun contextVm(context: XSuspendContext?) = (context as? JavaScriptSuspendContext)?.context?.vm ?: activeOrMainVm

  override fun resume(context: XSuspendContext?) { contextVm(context)?.let { resume(it) } }
  override fun startStepOver(context: XSuspendContext?) { contextVm(context)?.suspendContextManager?.continueVm(StepAction.OVER) }
  override fun startStepOut(context: XSuspendContext?) { contextVm(context)?.suspendContextManager?.continueVm(StepAction.OUT) }
  override fun stop() { connection.detachAndClose() }

  inner class LineBreakpointManager {
    val breakpoints = CopyOnWriteArrayList<XLineBreakpoint<*>>()
    private val vmBreakpoints = ConcurrentHashMap<Breakpoint, XLineBreakpoint<*>>()

    fun addBreakpoint(breakpoint: XLineBreakpoint<*>) {
      breakpoints.add(breakpoint)
      vms.forEach { set(it, breakpoint) }
    }

    internal fun setBreakpoints(vm: Vm) = breakpoints.forEach { set(vm, it) }

    private fun set(vm: Vm, breakpoint: XLineBreakpoint<*>) {
      val url = getBreakpointFileUrl(breakpoint.fileUrl)
      vm.breakpointManager.setBreakpoint(BreakpointTarget.ScriptName(url.toExternalForm()), breakpoint.line, -1, url, breakpoint.conditionExpression)
        .onSuccess { vmBreakpoints[it] = breakpoint }
        .onError { session.print("Cannot set breakpoint $breakpoint: ${it.message}\n") }
    }

    internal fun lineBreakpoint(vmBreakpoint: Breakpoint) = vmBreakpoints[vmBreakpoint]

    fun setAnyFirstLineBreakpoint(vm: Vm, regExp: String, condition: String?) {
      vm.breakpointManager.setBreakpoint(BreakpointTarget.RegExp(regExp), 0, 0, null, condition)
    }

    fun findTopFirstLineBreakpoints(context: SuspendContext<*>, url: String): List<XLineBreakpoint<*>> {
      val scriptUrl = Urls.newFromIdea(url)
      return breakpoints.filter { it.line == 0 && getBreakpointFileUrl(it.fileUrl).equalsIgnoreParameters(scriptUrl) }
    }
  }
}
