package org.jetbrains.wip

import com.intellij.util.Function
import org.jetbrains.wip.protocol.debugger.GetScriptSourceResult

internal object WipScriptManagerLoadScriptSourceClosure : Function<GetScriptSourceResult, String> {
  override fun `fun`(it: GetScriptSourceResult) = it.scriptSource()
}
