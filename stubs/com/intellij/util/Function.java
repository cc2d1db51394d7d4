// Stand-in for the host IDE's function interface.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
