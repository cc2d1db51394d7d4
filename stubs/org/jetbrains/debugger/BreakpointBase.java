// Stand-in for the script-debugger library's breakpoint base: the requested place and the actual locations the VM reported.
package org.jetbrains.debugger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The enabled flag and the condition are fixed at construction here, while the library's
 * breakpoint lets them change.
 */
public abstract class BreakpointBase<L> implements Breakpoint {
  protected final List<L> actualLocations = new CopyOnWriteArrayList<>();
  private final BreakpointTarget target;
  private final int line;
  private final int column;
  private final String condition;
  private final boolean enabled;

  protected BreakpointBase(BreakpointTarget target, int line, int column, String condition, boolean enabled) {
    this.target = target;
    this.line = line;
    this.column = column;
    this.condition = condition;
    this.enabled = enabled;
  }

  @Override public BreakpointTarget getTarget() { return target; }
  @Override public int getLine() { return line; }
  @Override public int getColumn() { return column; }
  @Override public String getCondition() { return condition; }
  @Override public boolean isEnabled() { return enabled; }
  @Override public boolean isResolved() { return !actualLocations.isEmpty(); }

  public List<L> getActualLocations() { return actualLocations; }

  @Override
  public String toString() { return target + ":" + line + (column > 0 ? ":" + column : ""); }
}
