/*
 * Describes a live edit's outcome and its follow-up action.
 */
package org.jetbrains.v8.liveEditProtocol

interface ScriptLiveChangeResult {
  enum class ChangeStatus { UNCHANGED, UPDATED, STACK_MODIFIED }

  val status: ChangeStatus

  val statusExplanation: String?

  fun doRecommended()
}
