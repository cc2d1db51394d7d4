// Stand-in for the host IDE's event queue: tells the input event being handled; whoever plays a click sets it.
package com.intellij.ide

import java.awt.AWTEvent

class IdeEventQueue private constructor() {
  @Volatile var trueCurrentEvent: AWTEvent? = null

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance() = instance
  }
}
