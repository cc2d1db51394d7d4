// Stand-in for the script-debugger library's model: VM, scripts, frames, scopes, variables, evaluation, suspend contexts and their working base classes.
package org.jetbrains.debugger

import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.Value
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Icon

interface Vm : UserDataHolder {
  val debugListener: DebugEventListener
  val presentableName: String
  val attachStateManager: AttachStateManager
  val evaluateContext: EvaluateContext?
  val scriptManager: ScriptManager
  val breakpointManager: BreakpointManager
  val suspendContextManager: SuspendContextManager<out CallFrame>

  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
}

abstract class VmBase(override val debugListener: DebugEventListener) : UserDataHolderBase(), Vm {
  override val presentableName: String get() = "JavaScript VM"

  override val evaluateContext: EvaluateContext? by lazy { computeEvaluateContext() }

  protected open fun computeEvaluateContext(): EvaluateContext? = null
}

interface AttachStateManager {
  val isAttached: Boolean
  fun detach(): Promise<*>
}

interface DebugEventListener {
  fun suspended(context: SuspendContext<*>) {}
  fun resumed(vm: Vm) {}
  fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) {}
  fun scriptRemoved(script: Script) {}
  fun scriptContentChanged(newScript: Script) {}
  fun consoleMessage(message: ConsoleMessage) {}
}

interface Script : UserDataHolder {
  enum class Type { NATIVE, EXTENSION, NORMAL }

  val url: Url
  val line: Int
  var sourceMap: SourceMap?

  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}

/**
 * ScriptBase in this stub keeps only url and line: the type, column, endLine and vm arguments are
 * accepted but not stored, whereas the library's Script also exposes its type, column, end line
 * and VM.
 */
abstract class ScriptBase(type: Script.Type, override val url: Url, override val line: Int, column: Int, endLine: Int, vm: Vm) :
  UserDataHolderBase(), Script {
  @Volatile override var sourceMap: SourceMap? = null

}

object ScriptDebuggerUrls {
  private val OPAQUE_SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")

  @JvmStatic fun parse(url: String, localFileSystem: Boolean): Url? {
    if (url.contains("://")) return Urls.parseEncoded(url)
    return if (localFileSystem && !OPAQUE_SCHEME.containsMatchIn(url)) Urls.newLocalFileUrl(url) else null
  }
}

interface ScriptManager {
  fun getSource(script: Script): Promise<String>
  fun getScript(function: FunctionValue): Promise<Script?>
  fun getScript(frame: CallFrame): Script?
  fun forEachScript(scriptProcessor: (Script) -> Boolean)
  fun containsScript(script: Script): Boolean
  fun findScriptByUrl(rawUrl: String): Script?
  fun findScriptByUrl(url: Url): Script?
}

abstract class ScriptManagerBase<SCRIPT : ScriptBase> : ScriptManager {
  private val sources = ConcurrentHashMap<Script, Promise<String>>()

  protected abstract fun loadScriptSource(script: SCRIPT): Promise<String>

  @Suppress("UNCHECKED_CAST")
  override fun getSource(script: Script): Promise<String> = sources.computeIfAbsent(script) {
    loadScriptSource(script as SCRIPT).onError { sources.remove(script) }
  }

  fun setSource(script: Script, source: String?) {
    if (source == null) sources.remove(script) else sources[script] = Promises.resolvedPromise(source)
  }

  override fun getScript(function: FunctionValue): Promise<Script?> = Promises.resolvedPromise(null)
  override fun getScript(frame: CallFrame): Script? = null
  override fun containsScript(script: Script) = true
  override fun findScriptByUrl(rawUrl: String): Script? = findScriptByUrl(Urls.newFromIdea(rawUrl))

  override fun findScriptByUrl(url: Url): Script? {
    var result: Script? = null
    forEachScript { if (url.equalsIgnoreParameters(it.url)) { result = it; false } else true }
    return result
  }
}

abstract class ScriptManagerBaseEx<SCRIPT : ScriptBase> : ScriptManagerBase<SCRIPT>() {
  protected val idToScript = ConcurrentHashMap<String, SCRIPT>()

  override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    for (script in idToScript.values) if (!scriptProcessor(script)) return
  }

  fun findScriptById(id: String): SCRIPT? = idToScript[id]
}

interface CallFrame {
  val line: Int
  val column: Int
  val functionName: String?
  val asyncFunctionName: String?
  val isFromAsyncStack: Boolean
  val returnValue: Variable? get() = null
  val evaluateContext: EvaluateContext?
  val variableScopes: List<Scope>
  val hasOnlyGlobalScope: Boolean
  val receiverVariable: Promise<Variable?>
  val equalityObject: Any
}

enum class ScopeType { GLOBAL, LOCAL, WITH, CLOSURE, CATCH, BLOCK, SCRIPT, UNKNOWN }

interface Scope {
  val type: ScopeType
  val variablesHost: VariablesHost<*>
  val isGlobal: Boolean get() = type == ScopeType.GLOBAL
}

abstract class DeclarativeScope<VALUE_MANAGER : ValueManager>(override val type: ScopeType, description: String?) : Scope {
  abstract val childrenManager: VariablesHost<VALUE_MANAGER>
  override val variablesHost: VariablesHost<*> get() = childrenManager
}

abstract class ValueManager : org.jetbrains.concurrency.Obsolescent {
  private val stamp = AtomicInteger()
  @Volatile private var obsolete = false

  val cacheStamp: Int get() = stamp.get()
  override val isObsolete: Boolean get() = obsolete

  open fun clearCaches() { stamp.incrementAndGet() }
  fun markObsolete() { obsolete = true }
}

abstract class VariablesHost<VALUE_MANAGER : ValueManager>(val valueManager: VALUE_MANAGER) {
  @Volatile private var cacheStamp = -1
  @Volatile private var cached: Promise<List<Variable>>? = null

  protected abstract fun load(): Promise<List<Variable>>

  fun get(): Promise<List<Variable>> = synchronized(this) {
    val current = cached
    if (current != null && (current.state == Promise.State.PENDING || cacheStamp == valueManager.cacheStamp)) current else load().also { cached = it }
  }

  fun updateCacheStamp() { cacheStamp = valueManager.cacheStamp }

  open fun clearCaches(): Promise<*> {
    cached = null
    cacheStamp = -1
    return Promises.resolvedPromise()
  }
}

open class VariableImpl(private val name: String, @Volatile private var value: Value?, private val valueModifier: ValueModifier? = null) : Variable {
  override fun getName() = name
  override fun getValue() = value
  override fun setValue(value: Value?) { this.value = value }
  override fun getValueModifier() = valueModifier
  fun forceValue(newValue: Value?) { value = newValue }
}

interface ObjectProperty : Variable

/**
 * The getter, setter and flags arguments are ignored in this stub, so nothing here reports an
 * accessor or writability, unlike the library's object property, which exposes its getter, its
 * setter and flag-based attributes.
 */
class ObjectPropertyImpl(name: String, value: Value?, getter: FunctionValue?, setter: FunctionValue?, valueModifier: ValueModifier?,
                         flags: Int) : VariableImpl(name, value, valueModifier), ObjectProperty

interface ValueModifier {
  fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<*>
  fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext): Promise<*>
  fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext): Promise<Value>
}

object ValueModifierUtil {
  @JvmStatic fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext, modifier: ValueModifier): Promise<*> =
    evaluateContext.evaluate(newValue).thenAsync<Any?> {
      if (it.wasThrown) Promises.rejectedPromise(it.value.valueString ?: "Cannot evaluate") else modifier.setValue(variable, it.value, evaluateContext)
    }

  @JvmStatic fun evaluateGet(variable: Variable, host: Any, evaluateContext: EvaluateContext, selfName: String): Promise<Value> =
    evaluateContext.evaluate("$selfName[${com.google.gson.Gson().toJson(variable.name)}]", if (host is Value) mapOf(selfName to host) else null).then {
      if (it.wasThrown) throw org.jetbrains.concurrency.createError(it.value.valueString ?: "Cannot evaluate")
      variable.value = it.value
      it.value
    }
}

class EvaluateResult(val value: Value, val wasThrown: Boolean = false)

interface EvaluateContext {
  fun evaluate(expression: String, additionalContext: Map<String, Any>? = null, enableBreak: Boolean = false): Promise<EvaluateResult>
  fun withValueManager(objectGroup: String): EvaluateContext
}

abstract class EvaluateContextBase<VALUE_MANAGER : ValueManager>(val valueManager: VALUE_MANAGER) : EvaluateContext {
  override fun withValueManager(objectGroup: String): EvaluateContextBase<VALUE_MANAGER> = this
}

interface ExceptionData {
  val exceptionValue: Value?
  val exceptionMessage: String?
}

abstract class ExceptionDataBase(override val exceptionValue: Value?) : ExceptionData {
  override val exceptionMessage: String? get() = exceptionValue?.valueString
}

enum class ExceptionCatchMode { NONE, UNCAUGHT, ALL }

enum class StepAction { CONTINUE, IN, OVER, OUT }

interface SuspendContext<out CALL_FRAME : CallFrame> {
  val vm: Vm
  val valueManager: ValueManager
  val topFrame: CALL_FRAME?
  val frames: Promise<Array<CallFrame>>
  val breakpointsHit: List<Breakpoint>
  val exceptionData: ExceptionData?
}

abstract class SuspendContextBase<CALL_FRAME : CallFrame> : SuspendContext<CALL_FRAME> {
  override val breakpointsHit: List<Breakpoint> get() = emptyList()
  override val exceptionData: ExceptionData? get() = null
}

interface SuspendContextManager<CALL_FRAME : CallFrame> {
  val context: SuspendContext<CALL_FRAME>?
  fun suspend(): Promise<*>
  fun continueVm(stepAction: StepAction, stepCount: Int = 1): Promise<*>
}

abstract class SuspendContextManagerBase<T : SuspendContextBase<CALL_FRAME>, CALL_FRAME : CallFrame> : SuspendContextManager<CALL_FRAME> {
  protected val contextRef = AtomicReference<T?>()

  override val context: T? get() = contextRef.get()

  open fun setContext(newContext: T) {
    contextRef.getAndSet(newContext)?.valueManager?.markObsolete()
    newContext.vm.debugListener.suspended(newContext)
  }

  open fun dismissContext() {
    val old = contextRef.getAndSet(null) ?: return
    old.valueManager.markObsolete()
    old.vm.debugListener.resumed(old.vm)
  }
}

interface BreakpointManager {
  val regExpBreakpointSupported: Boolean get() = false

  fun getBreakpoints(): Collection<@JvmWildcard Breakpoint>
  fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int = -1, url: Url? = null, condition: String? = null, enabled: Boolean = true): Promise<Breakpoint>
  fun remove(breakpoint: Breakpoint): Promise<*>
  fun enableBreakpoints(enabled: Boolean): Promise<*> = Promises.rejectedPromise<Any?>("Not supported")
  fun setBreakOnFirstStatement() {}
  fun isBreakOnFirstStatement(context: SuspendContext<*>): Boolean = false
}

sealed class BreakpointTarget {
  data class ScriptName(val name: String) : BreakpointTarget()
  data class ScriptId(val id: String) : BreakpointTarget()
  data class RegExp(val regExp: String) : BreakpointTarget()
}

interface PresentationProvider {
  fun computePresentation(node: XValueNode, icon: Icon): Boolean
}
