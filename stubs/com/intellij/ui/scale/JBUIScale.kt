// Stand-in for the host IDE's UI scale: scale 1.
package com.intellij.ui.scale

object JBUIScale {
  /**
   * Returns i unscaled, unlike the IDE, which applies the user scale factor.
   */
  @JvmStatic fun scale(i: Int) = i
}
