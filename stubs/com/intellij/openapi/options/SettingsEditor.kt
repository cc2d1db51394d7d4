// Stand-in for the host IDE's settings page of a configuration: the settings dialog builds it, fills it from the settings and applies it back.
package com.intellij.openapi.options

import javax.swing.JComponent

abstract class SettingsEditor<Settings> {
  abstract fun createEditor(): JComponent
  abstract fun resetEditorFrom(s: Settings)
  abstract fun applyEditorTo(s: Settings)
}
