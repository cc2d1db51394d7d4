package org.jetbrains.wip

import com.intellij.openapi.util.Key
import com.intellij.util.Url
import com.jetbrains.debugger.wip.WipConsoleAPICalled
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.VmBase
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.debugger.BreakpointResolvedEventData
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.debugger.ResumedEventData
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData
import org.jetbrains.wip.protocol.debugger.SetAsyncCallStackDepth
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.EvaluateResult
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.jetbrains.wip.protocol.runtime.ExecutionContextDestroyedEventData
import org.jetbrains.wip.protocol.runtime.ExecutionContextsClearedEventData
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import org.jetbrains.wip.protocol.runtime.RunIfWaitingForDebugger

/**
 * Keys for per-session flags; only their identifiers are fixed here.
 */
val IS_FIRST_PAUSE: Key<Any> = Key.create("js.debugger.wip.is.first.pause")
val SKIP_FIRST_PAUSE: Key<Boolean> = Key.create("js.debugger.wip.skip.first.pause")
val IS_METEOR: Key<Boolean> = Key.create("js.debugger.wip.is.meteor")

/**
 * A VM spoken to over the Chrome DevTools protocol; the subclass supplies the command processor
 * that carries the messages.
 */
abstract class WipVm(debugListener: DebugEventListener) : VmBase(debugListener) {
  abstract val commandProcessor: WipCommandProcessor

  override val scriptManager = WipScriptManager(this)
  override val breakpointManager = WipBreakpointManager(this)
  override val suspendContextManager = WipSuspendContextManager(this)

  val evaluateHack = EvaluateHack(this)

  /** The URL of the debugged page, against which relative script URLs resolve. */
  @Volatile var currentUrl: Url? = null

  /** Tracks the network requests of a page; null for a VM without pages, such as Node.js. */
  @Volatile internal var networkManager: WipNetworkManager? = null
    // Set only by enableDebugger, once Page.enable succeeds; readers must expect null.
    private set

  // Completed once; listeners added after completion run at once.
  private val ready = AsyncPromise<Unit>()

  /** Routes the protocol events to the managers and the console, and enables the Runtime and Debugger domains, with async stack traces. */
  fun enableDebugger(): Promise<*> {
    // Handlers are registered before any enable command is sent, so events that follow
    // Debugger.enable straight away, such as the already loaded scripts, find them.
    val eventMap = commandProcessor.eventMap
    eventMap.add(ScriptParsedEventData.TYPE) { scriptManager.scriptParsed(it) }
    eventMap.add(ExecutionContextDestroyedEventData.TYPE) { scriptManager.executionContextDestroyed(it) }
    eventMap.add(ExecutionContextsClearedEventData.TYPE) {
      // Runs when the contexts are cleared, as on a reload: only provisional breakpoints are kept,
      // since the others belonged to the gone scripts.
      evaluateHack.pageReloaded()
      breakpointManager.clearNonProvisionalBreakpoints()
    }
    eventMap.add(BreakpointResolvedEventData.TYPE) { breakpointManager.breakpointReportedResolved(it) }
    eventMap.add(PausedEventData.TYPE) { suspendContextManager.setContext(WipSuspendContext(this, it)) }
    eventMap.add(ResumedEventData.TYPE) { suspendContextManager.dismissContext() }
    eventMap.add(ConsoleAPICalledEventData.TYPE) { debugListener.consoleMessage(WipConsoleAPICalled(it, this)) }
    // Only a page has the Page domain; its network is tracked too.
    commandProcessor.send(org.jetbrains.wip.protocol.page.Enable()).onSuccess {
      // Assigned only after the Page domain answered, so a VM without pages keeps a null network
      // manager.
      networkManager = WipNetworkManager(eventMap).also { it.enable(commandProcessor) }
    }
    commandProcessor.send(org.jetbrains.wip.protocol.runtime.Enable())
    val enabled = commandProcessor.send(org.jetbrains.wip.protocol.debugger.Enable())
    // Async stack traces keep up to 32 frames.
    commandProcessor.send(SetAsyncCallStackDepth(32))
    // The caller sees only the Debugger.enable outcome; a failure of the other commands is not
    // reported here.
    return enabled
  }

  /**
   * Lets a VM that waits for its debugger run. Requests are answered in order, so the breakpoints
   * sent before are set when the ready listeners run.
   */
  fun runIfWaitingForDebugger() {
    // onProcessed resolves ready on failure too, so ready listeners also run on a VM that was not
    // waiting.
    commandProcessor.send(RunIfWaitingForDebugger()).onProcessed { ready.setResult(Unit) }
  }

  /** Runs [listener] once the VM runs with its breakpoints set, or at once if it already does. */
  fun addReadyListener(listener: Runnable) {
    ready.onSuccess { listener.run() }
  }

  // Values evaluated here belong to the "console" object group; awaitPromise is not passed on.
  override fun computeEvaluateContext(): EvaluateContext = object : WipEvaluateContextBase<EvaluateResult>(WipValueManager(this, "console")) {
    override fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): WipRequest<EvaluateResult> =
      Evaluate(expression, valueManager.objectGroupId)

    override fun getRemoteObjectValue(data: EvaluateResult): RemoteObjectValue = data.result()

    // An evaluation counts as thrown whenever exception details are present, whatever the result.
    override fun getWasThrown(data: EvaluateResult) = data.exceptionDetails != null
  }
}
