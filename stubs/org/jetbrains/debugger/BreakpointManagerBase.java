// Stand-in for the script-debugger library's breakpoint manager base: one breakpoint per place, set and cleared through the subclass.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class BreakpointManagerBase<T extends BreakpointBase<?>> implements BreakpointManager {
  private static final Comparator<BreakpointBase<?>> SAME_PLACE = Comparator
    .<BreakpointBase<?>, String>comparing(b -> String.valueOf(b.getTarget()))
    .thenComparingInt(BreakpointBase::getLine)
    .thenComparingInt(BreakpointBase::getColumn)
    .thenComparing(b -> Objects.toString(b.getCondition(), ""));

  protected final Set<T> breakpoints = ConcurrentHashMap.newKeySet();
  protected final Map<T, T> breakpointDuplicationByTarget = Collections.synchronizedMap(new TreeMap<>(SAME_PLACE));
  protected final EventDispatcher dispatcher = new EventDispatcher();

  protected abstract T createBreakpoint(BreakpointTarget target, int line, int column, String condition, int ignoreCount, boolean enabled);

  protected abstract Promise<Breakpoint> doSetBreakpoint(BreakpointTarget target, Url url, T breakpoint);

  protected abstract Promise<?> doClearBreakpoint(T breakpoint);

  @Override
  public Set<T> getBreakpoints() { return breakpoints; }

  @Override
  public Promise<Breakpoint> setBreakpoint(BreakpointTarget target, int line, int column, Url url, String condition, boolean enabled) {
    T breakpoint = createBreakpoint(target, line, column, condition, 0, enabled);
    T existing = breakpointDuplicationByTarget.putIfAbsent(breakpoint, breakpoint);
    if (existing != null) return Promises.<Breakpoint>resolvedPromise(existing);
    breakpoints.add(breakpoint);
    if (!enabled) return Promises.<Breakpoint>resolvedPromise(breakpoint);
    return doSetBreakpoint(target, url, breakpoint);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Promise<?> remove(Breakpoint breakpoint) {
    T b = (T)breakpoint;
    if (!breakpoints.remove(b)) return Promises.resolvedPromise();
    breakpointDuplicationByTarget.remove(b);
    return b.isEnabled() ? doClearBreakpoint(b) : Promises.resolvedPromise();
  }

  /**
   * This does nothing here, while the library tells listeners when a breakpoint becomes resolved.
   */
  protected void notifyBreakpointResolvedListener(T breakpoint) {}

  /**
   * Its multicaster reaches no listeners, and none can be added. The library's dispatcher forwards
   * events to each registered listener.
   */
  public static final class EventDispatcher {
    private final BreakpointListener multicaster = new BreakpointListener() {};

    public BreakpointListener getMulticaster() { return multicaster; }
  }
}
