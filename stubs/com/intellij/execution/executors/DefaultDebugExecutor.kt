// Stand-in for the host IDE's Debug executor.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultDebugExecutor private constructor() : Executor("Debug") {
  companion object {
    private val instance = DefaultDebugExecutor()
    @JvmStatic fun getDebugExecutorInstance(): Executor = instance
  }
}
