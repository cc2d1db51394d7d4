// Stand-in for the host IDE's balloon popup and its positions.
package com.intellij.openapi.ui.popup

interface Balloon {
  enum class Position { below, above }
}
