// Stand-in for the script-debugger library's breakpoint contract and listener.
package org.jetbrains.debugger;

public interface Breakpoint {
  BreakpointTarget getTarget();
  int getLine();
  int getColumn();
  String getCondition();
  boolean isEnabled();
  boolean isResolved();
}
