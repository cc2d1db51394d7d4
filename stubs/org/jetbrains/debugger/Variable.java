// Stand-in for the script-debugger library's variable contract (Java, so that both getName() and .name serve).
package org.jetbrains.debugger;

import org.jetbrains.debugger.values.Value;

public interface Variable {
  String getName();
  Value getValue();
  void setValue(Value value);
  ValueModifier getValueModifier();
}
