// Stand-in for the script-debugger library's breakpoint manager base: one breakpoint per place, set and cleared through the subclass.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
    return doSetBreakpoint(target, url, breakpoint)
      .onError((java.util.function.Consumer<Throwable>)e -> dispatcher.getMulticaster().errorOccurred(breakpoint, e.getMessage()));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Promise<?> remove(Breakpoint breakpoint) {
    T b = (T)breakpoint;
    if (!breakpoints.remove(b)) return Promises.resolvedPromise();
    breakpointDuplicationByTarget.remove(b);
    return b.isEnabled() ? doClearBreakpoint(b) : Promises.resolvedPromise();
  }

  @Override
  public void addBreakpointListener(BreakpointListener listener) { dispatcher.listeners.add(listener); }

  protected void notifyBreakpointResolvedListener(T breakpoint) {
    if (breakpoint.isResolved()) dispatcher.getMulticaster().resolved(breakpoint);
  }

  public static final class EventDispatcher {
    final List<BreakpointListener> listeners = new CopyOnWriteArrayList<>();
    private final BreakpointListener multicaster = (BreakpointListener)Proxy.newProxyInstance(
      BreakpointListener.class.getClassLoader(), new Class<?>[]{BreakpointListener.class}, (proxy, method, args) -> {
        for (BreakpointListener listener : listeners) method.invoke(listener, args);
        return null;
      });

    public BreakpointListener getMulticaster() { return multicaster; }
  }
}
