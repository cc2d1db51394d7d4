/*
 * Connects the debugger to a V8 VM. Subclasses supply write, and the command processor sends its
 * messages through it, while the script, suspend and breakpoint managers all share this instance.
 * startCommunication evaluates a support script inside the VM, and the result resolves the VM
 * promise, may set presentableName and source-map reporting, and settles
 * jbDebuggerSupportInstalled. Once that promise is processed without support, scripts are
 * requested explicitly with a ScriptsMessage. Setting vmVersion switches value modification and
 * regexp breakpoints on or off.
 */
package org.jetbrains.v8

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PathUtilRt
import com.intellij.util.io.readText
import io.netty.buffer.ByteBuf
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.VmBase
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.rpc.LOG
import org.jetbrains.v8.protocol.IncomingMessage
import org.jetbrains.v8.protocol.ScriptsMessage
import org.jetbrains.v8.value.V8ValueManager

/**
 * Lazy, so the resource is read only when the jar branch of readDebuggerSupport first needs it.
 */
private val SCRIPT_DEBUGGER_SUPPORT_SOURCE by lazy {
  FileUtil.loadTextAndClose(V8Vm::class.java.getResourceAsStream("debuggerSupport.js").reader())
}

abstract class V8Vm(debugEventListener: DebugEventListener) : VmBase(debugEventListener), Vm {
  override var presentableName: String = super.presentableName

  private var valueModificationSupported: Boolean = false

  override val scriptManager = V8ScriptManager(this)

  /**
   * Outgoing messages go through the subclass's write, and incoming events are dispatched through
   * an EventMap bound to this VM.
   */
  val commandProcessor = V8CommandProcessor({ write(it) }, EventMap(this))

  final override val suspendContextManager = V8SuspendContextManager(this)

  final override val breakpointManager = V8BreakpointManager(this)

  @Volatile var vmVersion: String? = null
    set(value) {
      field = value
      // The getter already returns the new value here, so the comparison uses it; a result of 0 or
      // more means the version is 3.16 or later, which is what checkValueModifier relies on.
      valueModificationSupported = StringUtil.compareVersionNumbers(vmVersion, "3.16") >= 0
      breakpointManager.regExpBreakpointSupported = V8VersionFeatures.isRegExpBreakpointSupported(vmVersion)
    }

  @Volatile var embeddingHost: String? = null

  @Volatile var hasJbDebuggerSupport = false
    private set

  @Volatile var bootstrapped = false
    internal set

  @Volatile var isAbleToReportSourceMapUrl = false
    private set

  /**
   * Settled on every path of startCommunication, with an error when installation fails, so the
   * onProcessed listener always runs.
   */
  private val jbDebuggerSupportInstalled = AsyncPromise<Any>()

  internal val initialBreakEvent: AtomicReference<IncomingMessage?> = AtomicReference()

  protected abstract fun write(content: ByteBuf): Boolean

  fun setBreakOnException(catchMode: ExceptionCatchMode): Promise<*> = breakpointManager.setBreakOnException(catchMode)

  protected open fun startCommunication(vmResult: AsyncPromise<in V8Vm>) {
    // Electron hosts, or the registry flag set to false, skip support installation and resolve
    // both promises at once.
    // Without a readable script the support is skipped as well.
    val debuggerSupport = if (embeddingHost != "Electron" && Registry.`is`("nodejs.debugger.use.jb.support", true)) readDebuggerSupport() else null
    if (debuggerSupport != null) {
      evaluateContext!!.evaluate(debuggerSupport).onSuccess { result ->
        try {
          if (result.wasThrown) {
            val message = "Cannot install our debugger support: ${result.value.valueString ?: result}"
            LOG.info(message)
            // The VM promise is resolved even on failure, so the session continues without the
            // support script.
            vmResult.setResult(this)
            jbDebuggerSupportInstalled.setError(message)
          }
          else {
            hasJbDebuggerSupport = true
            if (result.value.type == ValueType.STRING) {
              // For a value such as "true|1234|args", source-map URL reporting is enabled and the
              // name is built from the entries starting at index 1.
              result.value.valueString?.split('|')?.let {
                isAbleToReportSourceMapUrl = it.getOrNull(0) == "true"
                computeName(it, 1)?.let {
                  presentableName = it
                }
              }
            }

            vmResult.setResult(this)
            jbDebuggerSupportInstalled.setResult(null)
          }
        }
        catch (e: Throwable) {
          vmResult.setResult(this)
          jbDebuggerSupportInstalled.setError(e)
        }
      }.onError { error ->
        LOG.info("Cannot install our debugger support", error)
        vmResult.setResult(this)
        jbDebuggerSupportInstalled.setError(error)
      }
    }
    else {
      vmResult.setResult(this)
      jbDebuggerSupportInstalled.setResult(null)
    }

    jbDebuggerSupportInstalled.onProcessed {
      // without our debugger support scripts have to be requested explicitly
      if (!hasJbDebuggerSupport) {
        loadScriptsFallback()
      }
    }
  }

  private fun readDebuggerSupport(): String? {
    try {
      var debuggerSupport: String
      val resource = V8Vm::class.java.getResource("")
      // A "jar" protocol means the class runs from a packaged build and the bundled resource is
      // used; otherwise the script is read from the pre-installed plugin directory.
      if ("jar" == resource.protocol) {
        debuggerSupport = SCRIPT_DEBUGGER_SUPPORT_SOURCE
      }
      else {
        debuggerSupport = Paths
          .get(PathManager.getPreInstalledPluginsPath(), "JavaScriptDebugger", "sdk", "v8", "backend", "src", "debuggerSupport.js")
          .readText()
        // Wrapping the script rethrows any failure as an Error carrying the stack text, so a
        // wasThrown result includes where it failed.
        debuggerSupport = "try {" + debuggerSupport + "} catch (e) {throw new Error(e.stack)}"
      }
      return debuggerSupport
    }
    catch (e: Exception) {
      LOG.info("Cannot read our debugger support", e)
      return null
    }
  }

  private fun loadScriptsFallback(): Promise<Unit> {
    return commandProcessor.send(ScriptsMessage())
      .then { scripts ->
        val refs = commandProcessor.lastSuccessResponse().base.refs()
        for (handle in scripts) {
          scriptManager.addScript(handle, refs)
        }
      }
  }

  /**
   * Returns null when the VM version does not allow value modification, so callers get no
   * modifier.
   */
  fun checkValueModifier(valueModifier: ValueModifier): ValueModifier? = if (valueModificationSupported) valueModifier else null

  override fun computeEvaluateContext(): EvaluateContext? = object : V8EvaluateContext(V8ValueManager(this)) {
    override val frameIndex = -1
  }
}

/**
 * Example: for ["1234", "{\"file\": \"/a/app.js\"}"] the result is "app.js (pid 1234)". If there
 * is no file match, "node,server.js" gives "server.js (pid 1234)", trimmed in the middle to 32
 * characters. Otherwise the port alone is returned, or null when the list is too short.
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
  return port
}

/**
 * Captures the quoted value that follows a "file" key, up to the next double quote.
 */
private val FILE_MATCHER = Pattern.compile("\\{\"file\":\\s*\"([^\"]+)\"")
