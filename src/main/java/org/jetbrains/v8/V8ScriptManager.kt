/*
 * Keeps a concurrent id-to-script map for one V8 VM and fills it from protocol replies. Scripts
 * arrive either as ScriptHandle objects, which are resolved against the reply's ref list, or as
 * ScriptDescriptor objects when the VM has JB debugger support. Every registration is reported to
 * the debug listener. A removal through scriptCollected is also reported, while reset clears the
 * map silently. Source is fetched on demand by id, and after a live edit the cached source is
 * dropped. Lookups by function, frame, id or URL all read the same map.
 */
package org.jetbrains.v8

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.ConcurrentIntObjectMap
import it.unimi.dsi.fastutil.ints.IntSet
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptManagerBase
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult
import org.jetbrains.v8.protocol.ChangeLiveMessage
import org.jetbrains.v8.protocol.GetScripts
import org.jetbrains.v8.protocol.ScriptDescriptor
import org.jetbrains.v8.protocol.ScriptHandle
import org.jetbrains.v8.protocol.ScriptsMessage
import org.jetbrains.v8.protocol.SomeHandle
import org.jetbrains.v8.protocol.getScriptType
import org.jetbrains.v8.protocol.validScript
import org.jetbrains.v8.value.FunctionReference
import org.jetbrains.v8.value.V8Function

class V8ScriptManager(internal val vm: V8Vm) : ScriptManagerBase<V8Script>(), HotSwapScriptManager {
  /**
   * In both addScript overloads, putIfAbsent makes the first registration for an id win when two
   * threads race.
   */
  private val idToScript: ConcurrentIntObjectMap<V8Script> = ConcurrentCollectionFactory.createConcurrentIntObjectMap<V8Script>()

  /**
   * Requests the full source for this single id and takes the first handle. The reply is expected
   * to be non-empty and to carry a source, or the `!!` throws.
   */
  override fun loadScriptSource(script: V8Script): Promise<String> = vm.commandProcessor.send(ScriptsMessage(includeSource = true, ids = script.id)).then {
    it[0].source!!
  }

  /**
   * Once the remote change succeeds, the cached source is set to null so the next read reloads it,
   * and listeners are told the content changed.
   */
  override fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult> = vm.commandProcessor.send(ChangeLiveMessage((script as V8Script).id, newSource, false)).then {
    val resultDescription = it.resultDescription
    setSource(script, null)
    vm.debugListener.scriptContentChanged(script)
    val stepInRecommended = it.stepin_recommended()
    assert(resultDescription != null)
    // The same description is passed as both the second and third arguments.
    LiveChangeResult(stepInRecommended, resultDescription, resultDescription)
  }

  /**
   * Stops at the first script for which the processor returns false.
   */
  override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    val scripts = idToScript.elements()
    while (scripts.hasMoreElements()) {
      val script = scripts.nextElement()
      if (!scriptProcessor(script)) {
        return
      }
    }
  }

  fun resolveScripts(unresolvedScriptIds: IntSet): Promise<Any?> =
    vm.commandProcessor.send(ScriptsMessage(idsList = unresolvedScriptIds))
      .then {
        for (handle in it) {
          // Refs come from the command processor's last successful response, read inside this
          // callback.
          addScript(handle, vm.commandProcessor.lastSuccessResponse().base.refs())
        }
        null
      }

  override fun getScript(function: FunctionValue): Promise<Script?> {
    // A FunctionReference must be resolved first to learn its script id. Any other value is cast
    // to V8Function, which carries the id directly.
    return if (function is FunctionReference) {
        function.resolve().thenAsync { getOrLoadScript((it as FunctionReference).scriptId) }
      }
      else {
        getOrLoadScript((function as V8Function).scriptId)
      }
  }

  /**
   * A cached script is returned at once. Otherwise the VM is asked, the reply is registered, and
   * the id is looked up again, so the promise yields null if the reply did not include that id.
   */
  fun getOrLoadScript(scriptId: Int): Promise<Script?> {
    findScript(scriptId)?.let {
      return Promises.resolvedPromise(it)
    }

    if (vm.hasJbDebuggerSupport) {
      return vm.commandProcessor.send(GetScripts(scriptId)).then {
        for (descriptor in it.scripts()) {
          addScript(descriptor)
        }
        findScript(scriptId)
      }
    }
    else {
      // Asks with a sourceLength of 12 instead of the full source that loadScriptSource requests.
      return vm.commandProcessor.send(ScriptsMessage(sourceLength = 12, ids = scriptId)).then {
        for (handle in it) {
          addScript(handle, vm.commandProcessor.lastSuccessResponse().base.refs())
        }

        findScript(scriptId)
      }
    }
  }

  override fun getScript(frame: CallFrame) = (frame as V8CallFrame).script

  /**
   * An existing script is reused. A new one is built from the handle and refs, which must then be
   * non-null. If another thread registered the id first, this call returns without setting source
   * or notifying. Handles that fail validation or have an unknown type are dropped silently.
   */
  fun addScript(scriptBody: ScriptHandle, refs: List<SomeHandle>?) {
    var script = idToScript.get(scriptBody.id)
    if (script == null) {
      script = createScript(scriptBody, refs!!) ?: return
      if (idToScript.putIfAbsent(script.id, script) != null) {
        return
      }
    }

    if (scriptBody.source != null) {
      setSourceCode(scriptBody, script)
    }

    vm.debugListener.scriptAdded(vm, script, null)
  }

  fun addScript(descriptor: ScriptDescriptor?) {
    // A null descriptor or an id of -1 is ignored. A new descriptor's type must map to a script
    // type, or the `!!` throws.
    if (descriptor == null || descriptor.id == -1) {
      return
    }

    var script = idToScript.get(descriptor.id)
    if (script == null) {
      script = V8Script(descriptor.id, descriptor.type.getScriptType()!!, descriptor.path(), descriptor.startLine, descriptor.startColumn, descriptor.endLine, vm)
      if (idToScript.putIfAbsent(script.id, script) != null) {
        return
      }
    }
    vm.debugListener.scriptAdded(vm, script, descriptor.sourceMapUrl)
  }

  fun scriptCollected(scriptId: Int) {
    // The listener is notified only if the id was actually present.
    idToScript.remove(scriptId)?.let {
      vm.debugListener.scriptRemoved(it)
    }
  }

  private fun setSourceCode(body: ScriptHandle, script: V8Script?) {
    val source = body.source
    if (source != null && script != null) {
      setSource(script, source)
    }
  }

  /**
   * Membership is checked by id, so a different V8Script instance with the same id also counts.
   */
  override fun containsScript(script: Script) = script is V8Script && idToScript.containsKey(script.id)

  fun findScript(id: Int) = idToScript.get(id)

  /**
   * Clears the map without notifying listeners.
   */
  fun reset() = idToScript.clear()

  /**
   * Returns null when the handle fails validation against the refs or has an unknown type. An id
   * of -1 throws instead.
   */
  private fun createScript(rawScriptHandle: ScriptHandle, refs: List<SomeHandle>): V8Script? {
    val scriptHandle = rawScriptHandle.validScript(refs) ?: return null
    val type = scriptHandle.scriptType.getScriptType() ?: return null
    val id = scriptHandle.id
    if (id == -1) {
      throw RuntimeException("Null scriptHandle id")
    }
    val name = scriptHandle.name
    var line = scriptHandle.lineOffset
    var column = scriptHandle.columnOffset
    val endLine: Int

    // an unnamed eval'd script takes the url of the script it was evaluated from
    val location = scriptHandle.evalFromLocation
    // A named script, or one not created by eval, keeps its own offsets. For example, a line
    // offset of 10 with 5 lines gives endLine 15.
    if (location == null || name != null) {
      endLine = line + scriptHandle.lineCount
    }
    else {
      val evalFromScript = scriptHandle.evalFromScript
      val ref = evalFromScript?.asSomeRef()
      var script: V8Script? = null
      if (ref != null) {
        val refId = ref.ref
        // The eval source is found by matching the ref against handles in the same reply and then
        // looking up that handle's id in the map, so it resolves only if already registered.
        for (otherHandle in refs) {
          if (otherHandle.handle() == refId) {
            script = idToScript.get(otherHandle.asScriptHandle().id)
            break
          }
        }
      }
      if (script != null) {
        line = location.line
        column = location.column
        endLine = location.line + scriptHandle.lineCount
        return V8Script(id, type, script.url, line, column, endLine, vm)
      }
      // When the origin script is unknown, the handle's own offsets are kept and the possibly null
      // name decides the URL.
      endLine = scriptHandle.lineOffset + scriptHandle.lineCount
    }

    return V8Script(id, type, name, line, column, endLine, vm)
  }

  override fun findScriptByUrl(rawUrl: String): Script? {
    // The raw string is treated as a local file path.
    return findScriptByUrl(Urls.newLocalFileUrl(rawUrl))
  }

  override fun findScriptByUrl(url: Url): Script? {
    // Linear scan that returns the first script whose URL matches when parameters are ignored, or
    // null when none does.
    val scripts = idToScript.elements()
    while (scripts.hasMoreElements()) {
      val script = scripts.nextElement()
      if (url.equalsIgnoreParameters(script.url)) {
        return script
      }
    }
    return null
  }
}
