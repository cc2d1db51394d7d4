package org.jetbrains.wip

import com.intellij.openapi.util.Pair
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.BreakpointBase
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.SetBreakpoint
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrl

class WipBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, enabled: Boolean) :
  BreakpointBase<LocationValue>(target, line, column, condition, enabled) {
  /** The id the VM gave the breakpoint; null until it is set there. */
  @Volatile var vmIdImmediately: String? = null
    private set

  /**
   * Records the id the VM gave the breakpoint once it has been set there.
   */
  fun updateVmRegistered(vmId: String) {
    vmIdImmediately = vmId
  }

  fun addResolvedLocation(location: LocationValue) {
    // Locations accumulate across replies until clearActualLocations is called.
    actualLocations.add(location)
  }

  fun addResolvedLocations(locations: List<LocationValue>) {
    actualLocations.addAll(locations)
  }

  fun clearActualLocations() {
    // Drops every resolved location; the VM id is left as it is.
    actualLocations.clear()
  }
}

/** Sets a breakpoint by script URL, URL pattern or script id; gives the VM's id for it and the locations resolved so far. */
fun sendSetBreakpointRequest(target: BreakpointTarget, line: Int, column: Int, condition: String?,
                             commandProcessor: WipCommandProcessor): Promise<Pair<String, List<LocationValue>>> {
  // The when covers every target kind, so a new kind will not compile until it is handled here.
  val request = when (target) {
    is BreakpointTarget.ScriptName -> SetBreakpointByUrl(line, target.name, null, column, condition)
    is BreakpointTarget.RegExp -> SetBreakpointByUrl(line, null, target.regExp, column, condition)
    is BreakpointTarget.ScriptId -> SetBreakpoint(target.id, line, column, condition)
  }
  // The reply's location list is preferred. Failing that, its single actualLocation is used, and
  // an empty list if it has neither.
  return commandProcessor.send(request).then { Pair(it.breakpointId(), it.locations ?: listOfNotNull(it.actualLocation)) }
}
