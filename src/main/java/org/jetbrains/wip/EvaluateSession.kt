/*
 * Evaluates an expression against extra named values in two remote steps. run sends a function
 * that is called with the first object-reference value as this and stores every context entry into
 * _jb_debug_helper.d<dataId>, with the other values passed as arguments p0, p1 and so on. After
 * that call completes, createEvaluateStep evaluates the expression inside a with block over the
 * stored object and then sends a command that deletes the slot.
 */
package org.jetbrains.wip

import com.intellij.util.Function
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.CallFunctionOn
import org.jetbrains.wip.protocol.runtime.Evaluate

class EvaluateSession(private val dataId: Int, expression: CharSequence, private val valueManager: WipValueManager) {
  private val expression = expression.toString()

  fun run(commandProcessor: WipCommandProcessor, additionalContext: Map<String, Any>, evaluateCommandHandler: WipEvaluateContextBase<*>): Promise<EvaluateResult> {
    if (additionalContext.isEmpty()) {
      throw IllegalArgumentException("Empty context")
    }

    val binding = StringBuilder()
    val funBuilder = StringBuilder("function(")
    var thisObjectId: String? = null
    val callArguments = ArrayList<CallArgument>()
    // For example, {a: object with ref r1, b: primitive 5} with dataId 3 gives "function(p0) {
    // _jb_debug_helper.d3 = {'a':this,'b':p0,}}", called on r1 with argument 5.
    for ((key, valueRef) in additionalContext) {
      // Each context value must be a Value, and any other type throws a ClassCastException here.
      val value = valueRef as Value
      val serializableValue = value as? SerializableValue
      val commandParamName: String
      // Only the first value that has a refId becomes this, and later objects are passed as
      // ordinary arguments.
      if (thisObjectId == null && serializableValue != null && serializableValue.refId != null) {
        commandParamName = "this"
        thisObjectId = serializableValue.refId
      }
      else {
        commandParamName = "p" + callArguments.size
        val callArgumentParam = createCallArgument(value)
        if (!callArguments.isEmpty()) {
          funBuilder.append(", ")
        }
        funBuilder.append(commandParamName)
        callArguments.add(callArgumentParam)
      }
      binding.append('\'').append(key).append('\'').append(':').append(commandParamName).append(',')
    }

    // This check runs after the loop, so a context made only of primitives fails here.
    if (thisObjectId == null) {
      throw IllegalArgumentException("At least one additional parameter must be an object")
    }

    // Stores the context values as _jb_debug_helper.d<dataId>, the first object value being `this`
    funBuilder.append(") { ").append("_jb_debug_helper").append('.').append('d').append(dataId).append(" = {")
      .append(binding).append('}').append('}')
    return commandProcessor.send(CallFunctionOn(funBuilder.toString(), thisObjectId, callArguments))
      .thenAsync(Function {
        createEvaluateStep(commandProcessor, evaluateCommandHandler)
      })
  }

  fun <EVAL_DATA> createEvaluateStep(commandProcessor: WipCommandProcessor, commandHandler: WipEvaluateContextBase<EVAL_DATA>): Promise<EvaluateResult> {
    return commandProcessor
      .send(commandHandler.createRequest("(function() {with (_jb_debug_helper.d" + dataId + ") { return (" + expression + "); }})()", valueManager, false))
      .then<EvaluateResult>(Function<EVAL_DATA, EvaluateResult> { response ->
        val evaluateResult = commandHandler.processResponse(response, valueManager)
        // The cleanup is sent only when the evaluation request succeeded, and its promise is not
        // awaited before the result is returned.
        commandProcessor.send(Evaluate("(function() { delete _jb_debug_helper.d" + dataId + ";})()", valueManager.objectGroupId))
        evaluateResult
      })
  }
}
