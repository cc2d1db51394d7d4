// Stand-in for the host IDE's executors (Run, Debug), its execution error and what a run started.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler

open class Executor(val id: String)

class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface ExecutionResult {
  val processHandler: ProcessHandler
}
