/*
 * Tracks V8 breakpoints through the VM's command processor. Setting one sends SetBreakpoint and
 * stores the VM's id and actual locations before resolve listeners run. Clearing one records the
 * id as obsolete before sending ClearBreakpoint, so processBreak can resume from a pause the VM
 * still reports there. The obsolete-id set is shared across threads, and each access locks on it.
 */
package org.jetbrains.v8

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.Url
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointBase
import org.jetbrains.debugger.BreakpointManagerBase
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.v8.protocol.ClearBreakpoint
import org.jetbrains.v8.protocol.SetBreakpoint
import org.jetbrains.v8.protocol.SetBreakpointResult
import org.jetbrains.v8.protocol.SetExceptionBreak

class V8Breakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, enabled: Boolean) :
  BreakpointBase<SetBreakpointResult.ActualLocation>(target, line, column, condition, enabled) {
  /** The VM's number for this breakpoint, -1 until it is set. */
  @Volatile var vmId = -1
    internal set

  internal fun setResolved(result: SetBreakpointResult) {
    vmId = result.breakpoint()
    result.actual_locations()?.let { actualLocations.addAll(it) }
  }
}

class V8BreakpointManager(private val vm: V8Vm) : BreakpointManagerBase<V8Breakpoint>() {
  override var regExpBreakpointSupported = false

  // the VM may still report a breakpoint that was cleared while it was running
  private val obsoleteIds = IntOpenHashSet()

  override fun createBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, ignoreCount: Int, enabled: Boolean) =
    V8Breakpoint(target, line, column, condition, enabled)

  override fun doSetBreakpoint(target: BreakpointTarget, url: Url?, breakpoint: V8Breakpoint): Promise<Breakpoint> =
    vm.commandProcessor.send(SetBreakpoint(target, breakpoint.line, breakpoint.column, breakpoint.condition)).then {
      // The VM id is stored before listeners are notified, so they already see it.
      breakpoint.setResolved(it)
      notifyBreakpointResolvedListener(breakpoint)
      breakpoint
    }

  override fun doClearBreakpoint(breakpoint: V8Breakpoint): Promise<*> {
    val vmId = breakpoint.vmId
    // A breakpoint the VM never set has no id to clear, so nothing is sent.
    if (vmId == -1) {
      return Promises.resolvedPromise()
    }
    // Recorded before the clear is sent, so a pause reported while the clear is in flight already
    // counts as obsolete.
    synchronized(obsoleteIds) { obsoleteIds.add(vmId) }
    return vm.commandProcessor.send(ClearBreakpoint(vmId))
  }

  fun isBreakpointObsolete(vmId: Int) = synchronized(obsoleteIds) { obsoleteIds.contains(vmId) }

  /** V8 answers in order, so the second answer comes after both are set. */
  fun setBreakOnException(catchMode: ExceptionCatchMode): Promise<*> {
    // ALL turns on both kinds, UNCAUGHT only uncaught, NONE neither; only the second promise is
    // returned.
    vm.commandProcessor.send(SetExceptionBreak("all", catchMode == ExceptionCatchMode.ALL))
    return vm.commandProcessor.send(SetExceptionBreak("uncaught", catchMode != ExceptionCatchMode.NONE))
  }
}

/**
 * "3.17" and "3.18.2" give true, "3.16.9" gives false.
 */
object V8VersionFeatures {
  // breakpoints by a script name pattern ("scriptRegExp" target)
  fun isRegExpBreakpointSupported(vmVersion: String?) = StringUtil.compareVersionNumbers(vmVersion, "3.17") >= 0
}
