/*
 * Represents one debugger call frame, reading position, function name and id from a protocol
 * CallFrameValue when it is constructed. reinit refreshes the data that can change between pauses
 * (scope chain, frame id, script id and the this object) and drops the cached scopes, which
 * variableScopes rebuilds lazily from scopesData. Expressions are evaluated through an inner
 * context that builds EvaluateOnCallFrame requests from the current frame id. When the frame
 * carries a return value, it is exposed as a variable whose modifier sends SetReturnValue to the
 * VM.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.Comparing
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.ValueModifierUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.Value
import org.jetbrains.rpc.LOG
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.EvaluateOnCallFrame
import org.jetbrains.wip.protocol.debugger.EvaluateOnCallFrameResult
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.debugger.SetReturnValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class WipCallFrame(private val valueManager: WipValueManager, cf: CallFrameValue) : CallFrame {
  /**
   * Line and column are fixed at construction; reinit only asserts that the line still matches.
   */
  override val line: Int
  override val column: Int

  override val functionName: String?

  override val asyncFunctionName: String? = null
  override val returnValue: Variable?

  override val evaluateContext: WipEvaluateContextBase<EvaluateOnCallFrameResult>

  var functionLocation: LocationValue? = null

  /**
   * Replaced by reinit; the evaluate context reads it at request time, so evaluation always
   * targets the latest id.
   */
  var id: String
    private set

  private var thisObject: Variable? = null

  var scriptId: String? = null
    private set

  var scopesData = emptyList<ScopeValue>()
    private set
  /**
   * Cache for variableScopes; null means the scopes must be rebuilt from scopesData.
   */
  var _variableScopes: List<Scope>? = null

  private val returnValueModifier = object : ValueModifier {
    override fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<*> {
      // The local variable is updated before the command is sent, so it shows the new value even
      // if the VM call later fails.
      variable.value = newValue
      return valueManager.vm.commandProcessor.send(SetReturnValue(createCallArgument(newValue)))
    }

    override fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext): Promise<*> {
      // the new value is wrapped in a block before it is evaluated
      return ValueModifierUtil.setValue(variable, "{\n($newValue)\n}", evaluateContext, this)
    }

    override fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext) = ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "this")
  }

  init {
    // Assigned before id is set, which is fine because the inner context reads id only when a
    // request is created.
    evaluateContext = WipCallFrameEvaluateContext(valueManager)

    line = cf.location().lineNumber
    column = cf.location().columnNumber
    functionName = cf.functionName()
    functionLocation = cf.functionLocation
    id = cf.callFrameId()
    // Must run after line and functionName are assigned, since reinit's assertions compare against
    // them.
    reinit(cf, valueManager)
    // A frame without return data gets a null returnValue; otherwise the variable is named
    // "returnValue" and uses returnValueModifier.
    returnValue = if (cf.returnValue == null) null else valueManager.createVariable("returnValue", cf.returnValue, returnValueModifier)
  }

  override val isFromAsyncStack = false

  override val receiverVariable: Promise<Variable?> get() = Promises.resolvedPromise(thisObject)

  /**
   * Combines script id and function name but not position, e.g. script "12" and function "foo"
   * give "12#foo"; a null script id gives "null#foo".
   */
  override val equalityObject: Any get() = scriptId.toString() + '#' + functionName

  /**
   * True only for a chain of exactly one GLOBAL scope; an empty chain gives false.
   */
  override val hasOnlyGlobalScope: Boolean get() = scopesData.size == 1 && scopesData.first().type() == ScopeValue.Type.GLOBAL

  override val variableScopes: List<Scope> get() {
    if (_variableScopes == null) {
      _variableScopes = createScopes(scopesData, id, valueManager).asList()
    }
    return _variableScopes!!
  }

  fun reinit(frameData: CallFrameValue, valueManager: WipValueManager) {
    // Checks that the new data belongs to the same function and line as this frame.
    LOG.assertTrue(Comparing.strEqual(frameData.functionName(), functionName))
    LOG.assertTrue(line == frameData.location().lineNumber)

    scopesData = frameData.scopeChain()
    // Clearing the cache makes the next variableScopes access rebuild scopes from the new chain
    // and id.
    _variableScopes = null

    id = frameData.callFrameId()
    scriptId = frameData.location().scriptId()

    val thisObjectData = frameData.getThis
    // Without this data a warning is logged and receiverVariable resolves to null.
    if (thisObjectData == null) {
      LOG.warn("Missing local scope")
      thisObject = null
    }
    else {
      thisObject = valueManager.createVariable("this", thisObjectData, null)
    }
  }

  override fun toString() = "$scriptId $functionName $line:$column"

  private inner class WipCallFrameEvaluateContext(valueManager: WipValueManager) : WipEvaluateContextBase<EvaluateOnCallFrameResult>(valueManager) {
    /**
     * awaitPromise is not used; the request always asks for a preview and uses this frame's
     * current id and the manager's object group.
     */
    override fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): WipRequest<EvaluateOnCallFrameResult> =
      EvaluateOnCallFrame(id, expression, valueManager.objectGroupId, generatePreview = true)

    override fun getRemoteObjectValue(data: EvaluateOnCallFrameResult): RemoteObjectValue = data.result()

    override fun getWasThrown(data: EvaluateOnCallFrameResult) = data.exceptionDetails != null

    /**
     * Creates a context for the same frame backed by a new value manager in the given object
     * group.
     */
    override fun withValueManager(objectGroup: String) = WipCallFrameEvaluateContext(WipValueManager(valueManager.vm, objectGroup))
  }
}
