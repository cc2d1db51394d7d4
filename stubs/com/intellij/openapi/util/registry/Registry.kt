// Stand-in for the host IDE's registry: the default unless a system property of the key overrides it.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun `is`(key: String, defaultValue: Boolean = false): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
