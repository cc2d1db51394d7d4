/*
 * Formats a localized message: the key's text from the bundle, with MessageFormat filling its
 * {0}-style placeholders from params.
 */
package org.jetbrains.wip

import org.jetbrains.annotations.Nls
import java.text.MessageFormat
import java.util.ResourceBundle

object JSDebuggerWipBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.JSDebuggerWipBackendBundle")

  @Nls
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
