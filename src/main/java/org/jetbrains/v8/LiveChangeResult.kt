package org.jetbrains.v8

import org.jetbrains.debugger.StepAction
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult.ChangeStatus
import org.jetbrains.v8.protocol.LiveEditResult

/** The result of a live edit; when V8 recommends it, a step in brings the changed frames up to date. */
fun V8ScriptManager.LiveChangeResult(stepInRecommended: Boolean, result: LiveEditResult?, description: LiveEditResult?): ScriptLiveChangeResult {
  return object : ScriptLiveChangeResult {
    override val status = when {
      // A missing result, or one that did not update, counts as unchanged, even if stack_modified
      // is set.
      result == null || !result.updated -> ChangeStatus.UNCHANGED
      result.stack_modified -> ChangeStatus.STACK_MODIFIED
      else -> ChangeStatus.UPDATED
    }

    override val statusExplanation = description?.change_tree?.status

    override fun doRecommended() {
      if (stepInRecommended) {
        // Resumes the VM with a step in, only when V8 recommended one.
        vm.suspendContextManager.continueVm(StepAction.IN)
      }
    }
  }
}
