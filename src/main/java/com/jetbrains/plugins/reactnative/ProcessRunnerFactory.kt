package com.jetbrains.plugins.reactnative

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CompletableFuture

/**
 * Makes the console that shows a helper process; kept on the process handler under [PROCESS_RUNNER_FACTORY].
 */
interface ProcessRunnerFactory {
  /**
   * Called with the handler of the process that the console will show.
   */
  fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView
}

/**
 * The factory is stored in, and read back from, the process handler's user data under this key.
 */
val PROCESS_RUNNER_FACTORY: Key<ProcessRunnerFactory> = Key.create("ReactNative.ProcessRunnerFactory")

/**
 * A packager process; [reused] tells that it was already running, [ready] completes once it serves.
 */
data class PackagerState(val processHandler: ProcessHandler, val reused: Boolean, val ready: CompletableFuture<Unit>)
