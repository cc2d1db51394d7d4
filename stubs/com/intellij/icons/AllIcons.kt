// Stand-in for the host IDE's icons: no UI here, so none.
package com.intellij.icons

import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Refresh: Icon? = null
    @JvmField val Restart: Icon? = null
  }
}
