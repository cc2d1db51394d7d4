// Stand-in for the host IDE's consumer interface.
package com.intellij.util;

public interface Consumer<T> {
  void consume(T t);
}
