/*
 * Extracts the script text from a reply to a script-source request.
 */
package org.jetbrains.wip

import com.intellij.util.Function
import org.jetbrains.wip.protocol.debugger.GetScriptSourceResult

internal object ScriptSourceFunction : Function<GetScriptSourceResult, String> {
  override fun `fun`(response: GetScriptSourceResult) = response.scriptSource()
}
