/*
 * Sends a script's new source to the VM and answers asynchronously with the live-change result.
 */
package org.jetbrains.v8

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult

interface HotSwapScriptManager {
  fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult>
}
