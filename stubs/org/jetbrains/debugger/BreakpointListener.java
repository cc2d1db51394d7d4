// Stand-in for the script-debugger library's breakpoint listener.
package org.jetbrains.debugger;

public interface BreakpointListener {
  default void nonProvisionalBreakpointRemoved(Breakpoint breakpoint) {}
}
