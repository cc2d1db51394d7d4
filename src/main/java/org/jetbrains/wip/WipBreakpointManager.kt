/*
 * Manages breakpoints for a WIP virtual machine by turning the base manager's operations into
 * protocol commands sent through vm.commandProcessor. Setting a breakpoint sends a request, then
 * records the VM-assigned id and resolved locations on the breakpoint and notifies listeners
 * before the promise yields it. Resolution events that arrive later are matched to breakpoints by
 * that VM id. The manager also switches breakpoints on or off globally, asks the VM to pause
 * before scripts with source maps run, and prunes breakpoints bound to script ids.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.Pair
import com.intellij.util.SmartList
import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointManagerBase
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.rpc.LOG
import org.jetbrains.wip.protocol.debugger.BreakpointResolvedEventData
import org.jetbrains.wip.protocol.debugger.Instrumentation
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.RemoveBreakpoint
import org.jetbrains.wip.protocol.debugger.SetBreakpointsActive
import org.jetbrains.wip.protocol.debugger.SetInstrumentationBreakpoint

class WipBreakpointManager(val vm: WipVm) : BreakpointManagerBase<WipBreakpoint>() {
  private var breakpointsActive = true

  override val regExpBreakpointSupported: Boolean = true

  override fun createBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?,
                                ignoreCount: Int, enabled: Boolean): WipBreakpoint {
    // Only target, position, condition and the enabled flag reach WipBreakpoint; ignoreCount is
    // accepted but not passed on.
    return WipBreakpoint(target, line, column, condition, enabled)
  }

  override fun doSetBreakpoint(target: BreakpointTarget, url: Url?, breakpoint: WipBreakpoint): Promise<Breakpoint> {
    // The first then consumes the (VM id, locations) pair from the request; the second maps the
    // result to the breakpoint itself so the promise resolves to a Breakpoint.
    return sendSetBreakpointRequest(target, breakpoint.line, breakpoint.column, breakpoint.condition, vm.commandProcessor)
        .then(breakpointResolvedHandler(breakpoint))
        .then { breakpoint }
  }

  /**
   * With no VM id there is nothing registered on the VM side, so an already resolved promise is
   * returned and no command is sent.
   */
  override fun doClearBreakpoint(breakpoint: WipBreakpoint) = breakpoint.vmIdImmediately?.let { vm.commandProcessor.send(RemoveBreakpoint(it)) }
    ?: Promises.resolvedPromise(Unit)

  /**
   * ScriptId-targeted breakpoints are removed from the manager, and listeners are told; every
   * other breakpoint stays registered but loses its actual locations.
   */
  fun clearNonProvisionalBreakpoints() {
    // Removals are collected first so that breakpoints is not modified while it is being iterated.
    val deleteList = SmartList<WipBreakpoint>()

    for (breakpoint in breakpoints) {
      if (breakpoint.target is BreakpointTarget.ScriptId) {
        deleteList.add(breakpoint)
      }
      else {
        breakpoint.clearActualLocations()
      }
    }

    for (breakpoint in deleteList) {
      // Each removal is guarded on its own, so an exception from one breakpoint or listener is
      // logged and the rest are still removed.
      try {
        breakpoints.remove(breakpoint)
        breakpointDuplicationByTarget.remove(breakpoint)
        dispatcher.multicaster.nonProvisionalBreakpointRemoved(breakpoint)
      }
      catch (e: Throwable) {
        LOG.error(e)
      }

    }
  }

  fun breakpointReportedResolved(eventData: BreakpointResolvedEventData) {
    // Only the first breakpoint whose VM id equals the event's id gets the location; an event with
    // an unknown id is ignored.
    breakpoints.firstOrNull { it.vmIdImmediately == eventData.breakpointId() }?.let {
      it.addResolvedLocation(eventData.location())
      notifyBreakpointResolvedListener(it)
    }
  }

  override fun enableBreakpoints(enabled: Boolean): Promise<*> {
    // The flag is stored before the command is sent, whatever the command's outcome.
    breakpointsActive = enabled
    return vm.commandProcessor.send(SetBreakpointsActive(enabled))
  }

  override fun setBreakOnFirstStatement() {
    vm.commandProcessor.send(SetInstrumentationBreakpoint(Instrumentation.BEFORE_SCRIPT_WITH_SOURCE_MAP_EXECUTION))
  }

  override fun isBreakOnFirstStatement(context: SuspendContext<*>) = context is WipSuspendContext && context.isBreakOnFirstStatement

  /**
   * The returned function is the then-callback of doSetBreakpoint: the pair's first element is the
   * VM breakpoint id, the second the locations it resolved to.
   */
  private fun breakpointResolvedHandler(breakpoint: WipBreakpoint): (Pair<String, List<LocationValue>>) -> WipBreakpoint {
    return {
      breakpoint.updateVmRegistered(it.first)
      breakpoint.addResolvedLocations(it.second)
      notifyBreakpointResolvedListener(breakpoint)
      breakpoint
    }
  }
}
