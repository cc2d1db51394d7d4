// Stand-in for the script-debugger library's breakpoint listener.
package org.jetbrains.debugger;

public interface BreakpointListener {
  default void resolved(Breakpoint breakpoint) {}
  default void errorOccurred(Breakpoint breakpoint, String errorMessage) {}
  default void nonProvisionalBreakpointRemoved(Breakpoint breakpoint) {}
}
