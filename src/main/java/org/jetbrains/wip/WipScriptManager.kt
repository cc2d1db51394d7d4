/*
 * Tracks scripts reported by the remote runtime in idToScript, keyed by script id, and serves
 * lookups, source loading and live source replacement through the vm's command processor.
 * scriptParsed builds a WipScript from each parse event and maps its raw URL through
 * rawUrlToOurUrl. It keeps the first script seen for an id and notifies the debug listener.
 * executionContextDestroyed drops the scripts of a destroyed context. setSourceOnRemote stores a
 * hash of the last sent source on the script, so identical text is not sent again.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.Function
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.isNullOrEmpty
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.concurrency.createError
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.ScriptManagerBaseEx
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.v8.HotSwapScriptManager
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult
import org.jetbrains.wip.protocol.debugger.GetScriptSource
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData
import org.jetbrains.wip.protocol.debugger.SetScriptSource
import org.jetbrains.wip.protocol.debugger.SetScriptSourceResult
import org.jetbrains.wip.protocol.runtime.ExecutionContextDestroyedEventData

class WipScriptManager(private val vm: WipVm) : ScriptManagerBaseEx<WipScript>(), HotSwapScriptManager {
  override fun containsScript(script: Script) = script is WipScript && idToScript.containsKey(script.id)

  companion object {
    // Per-script user-data key holding the string hash of the last source sent by
    // setSourceOnRemote.
    private val LAST_SET_SOURCE_HASHCODE_KEY = Key<Int>("js.debugger.last.set.source.hashcode")
    // Shared result returned for both applied edits and skipped duplicates.
    private val UNCHANGED_STATUS = object : ScriptLiveChangeResult {
      override val status: ScriptLiveChangeResult.ChangeStatus
        get() = ScriptLiveChangeResult.ChangeStatus.UNCHANGED

      override val statusExplanation: String?
        get() = null

      override fun doRecommended() {
      }
    }
  }

  override fun loadScriptSource(script: WipScript): Promise<String> = vm.commandProcessor.send(GetScriptSource(script.id)).then(ScriptSourceFunction)

  override fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult> {
    val prevSourceHashCode = script.getUserData(LAST_SET_SOURCE_HASHCODE_KEY)
    val newSourceHashCode = StringUtil.stringHashCode(newSource)
    // Example: sending the same text twice gives equal hashes, so the second call resolves at once
    // without sending a command.
    if (prevSourceHashCode == null || prevSourceHashCode != newSourceHashCode) {
      // The compare-and-set fails if the stored hash changed since it was read; this call then
      // sends nothing and reports unchanged.
      if (!script.replace(LAST_SET_SOURCE_HASHCODE_KEY, prevSourceHashCode, newSourceHashCode)) {
        return Promises.resolvedPromise(UNCHANGED_STATUS)
      }

      return vm.commandProcessor.send(SetScriptSource((script as WipScript).id, newSource, false))
        .then(object : Function<SetScriptSourceResult, ScriptLiveChangeResult> {
          override fun `fun`(response: SetScriptSourceResult): ScriptLiveChangeResult {
            // Node refuses an edit that does not compile or that would change a running function in a
            // successful reply; the old source stays, so the same text may be sent again.
            if (response.status != null && response.status != "Ok") {
              // Rolls back only if the stored hash is still this call's value, then rejects with
              // the exception text or, lacking that, the status.
              script.replace(LAST_SET_SOURCE_HASHCODE_KEY, newSourceHashCode, prevSourceHashCode)
              throw createError(response.exceptionDetails?.text() ?: response.status!!)
            }
            // A non-empty frame list in the reply replaces the suspended stack trace, together
            // with the async trace.
            response.callFrames.let { callFrames ->
              if (!callFrames.isNullOrEmpty()) {
                vm.suspendContextManager.updateStackTrace(callFrames!!, response.asyncStackTrace)
              }
            }

            vm.debugListener.scriptContentChanged(script)

            return UNCHANGED_STATUS
          }
        })
    }
    else {
      return Promises.resolvedPromise(UNCHANGED_STATUS)
    }
  }

  /**
   * The function value is resolved first, and its script id is then looked up among the known
   * scripts.
   */
  override fun getScript(function: FunctionValue): Promise<Script?> = function.resolve().then { findScriptById((it as WipFunction).scriptId) }

  /**
   * Only the two Wip frame types carry a script id, and any other frame returns null directly from
   * the when. A WipCallFrame with a null script id throws.
   */
  override fun getScript(frame: CallFrame): Script? {
    return (when (frame) {
      is WipCallFrame -> frame.scriptId!!
      is WipAsyncCallFrame -> frame.scriptId
      else -> return null
    }).let { findScriptById(it) }
  }

  /**
   * Checks run in order: extensions:: URLs stay unparsable, dart:, package: and node: URLs are
   * kept as given, and any other URL that parses is used as is. Otherwise the text is resolved
   * against the current tab's document.
   */
  fun rawUrlToOurUrl(rawUrl: String): Url {
    if (rawUrl.startsWith("extensions::")) {
      return Urls.newUnparsable(rawUrl)
    }

    if (rawUrl.startsWith("dart:") || rawUrl.startsWith("package:") || rawUrl.startsWith("node:")) {
      return Urls.newFromIdea(rawUrl)
    }

    ScriptDebuggerUrls.parse(rawUrl, true)?.let {
      return it
    }

    val tabUrl = vm.currentUrl
    val authority: String? = tabUrl?.authority
    // Without a tab URL or authority there is no base to resolve against.
    if (authority == null || authority.isEmpty()) {
      return Urls.newUnparsable(rawUrl)
    }

    val documentUrl = (tabUrl!!.trimParameters().toExternalForm())
    val lastSlash = documentUrl.lastIndexOf('/')
    val absoluteUrl: String

    if (lastSlash == -1) {
      absoluteUrl = "$documentUrl/$rawUrl"
    }
    else {
      absoluteUrl = documentUrl.substring(0, lastSlash + 1) + rawUrl
    }
    // If the joined text fails to parse, the raw URL is kept as unparsable.
    return Urls.parseEncoded(absoluteUrl) ?: Urls.newUnparsable(rawUrl)
  }

  fun scriptParsed(data: ScriptParsedEventData): Script {
    val id = data.scriptId()
    // A script with an empty URL gets a vm URI built from its id.
    val url = if (data.url().isEmpty()) Urls.newUri("vm", id) else rawUrlToOurUrl(data.url())
    val script = WipScript(id, data.executionContextId, Script.Type.NORMAL, url, data.startLine, data.startColumn, data.endLine, vm, data.length, data.hasSourceURL)
    // A repeated event for a known id returns the stored script and does not notify listeners
    // again.
    idToScript.putIfAbsent(id, script)?.let {
      return it
    }

    // Listeners are not told of extensions:: scripts whose mapped URL has no scheme, nor of any
    // URL containing .hot-update.js.
    if ((url.scheme != null || !data.url().startsWith("extensions::")) && !data.url().contains(".hot-update.js")) {
      vm.debugListener.scriptAdded(vm, script, data.sourceMapURL)
    }
    return script
  }

  fun executionContextDestroyed(data: ExecutionContextDestroyedEventData) {
    // Iterator removal deletes matching scripts from idToScript while its entries are walked.
    val iterator = idToScript.entries.iterator()
    while (iterator.hasNext()) {
      val wipScript = iterator.next().value
      if (wipScript.executionContextId == data.executionContextId) {
        iterator.remove()
      }
    }
  }
}
