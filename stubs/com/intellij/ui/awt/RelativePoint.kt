// Stand-in for the host IDE's screen point of a popup.
package com.intellij.ui.awt

import java.awt.event.MouseEvent

class RelativePoint(event: MouseEvent)
