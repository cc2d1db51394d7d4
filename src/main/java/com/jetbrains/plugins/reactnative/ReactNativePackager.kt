/*
 * Starts the React Native packager once per working directory and lets later runs reuse it while
 * its process is alive. startPackager builds either an npm-script run or a direct CLI `start`
 * command, starts the process, and records its handler and a readiness future in the packagers
 * map. It then polls the packager port. The future completes when the process prints a known ready
 * message or when a TCP connection to the host and port succeeds, whichever comes first. It
 * completes exceptionally when the process ends, which also removes the map entry. All map access
 * happens under synchronized(packagers), and dispose destroys the recorded processes that are
 * still running.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunProfileState
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SingleAlarm
import com.intellij.util.ThreeState
import com.intellij.util.execution.ParametersListUtil
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CompletableFuture

class ReactNativePackager(val project: Project) : Disposable {

  /**
   * Maps a working directory to its packager's process handler and readiness future. Every read
   * and write, including the removal in the termination listener, holds the lock on this map.
   */
  private val packagers = HashMap<VirtualFile, Pair<ProcessHandler, CompletableFuture<Unit>>>()

  /**
   * Start (if needed) a process responsible for running the packager
   */
  fun startPackager(reactNativeRunConfiguration: ReactNativeRunConfiguration): PackagerState? {
    val configuration = ReactNativePackagerConfiguration.getInstance(project)
    // If no virtual file exists at the resolved path, workingDir is null. The packager is still
    // started but never recorded, so a later run cannot reuse it.
    val workingDirectory = findEffectiveWorkingDirectory(configuration.workingDirectory, project)
    val workingDir = LocalFileSystem.getInstance().findFileByPath(workingDirectory)
    // The lookup and the insert happen under one lock, so two runs for the same directory cannot
    // both start a packager.
    synchronized(packagers) {
      val startedPackager = getStartedPackager(workingDir)
      if (startedPackager == null) {
        val future = CompletableFuture<Unit>()
        val interpreter = configuration.nodeInterpreter.resolveNotNull(project)
        val scripts = configuration.scripts
        val arguments = configuration.arguments
        val factory: ProcessRunnerFactory
        // With npm scripts configured, the packager runs as `npm run <scripts>` and
        // TerminalProcessRunnerFactory is stored for it. Otherwise the react-native CLI is run
        // with `start` and ViewerProcessRunnerFactory is stored.
        val processRun = if (scripts.isNotEmpty()) {
          factory = TerminalProcessRunnerFactory
          NodeTargetRun(interpreter, project, null, NodeTargetRun.createOptions(ThreeState.YES, emptyList()))
            .apply {
              // The package.json in the working directory is passed as the package file.
              // REACT_DEBUGGER is set to ":" and the parent environment is passed through (the
              // `true` argument).
              NpmRunProfileState.configureCommandLine(
                this,
                "",
                NpmUtil.createProjectPackageManagerPackageRef(),
                FileUtil.join(workingDirectory, "package.json"),
                NpmCommand.RUN_SCRIPT,
                scripts,
                arguments ?: "",
                EnvironmentVariablesData.create(mapOf("REACT_DEBUGGER" to ":"), true),
                null
              )
            }
        }
        else {
          factory = ViewerProcessRunnerFactory
          NodeTargetRun(interpreter, project, null, NodeTargetRun.createOptions(ThreeState.NO, emptyList()))
            .apply {
              commandLineBuilder.run {
                addEnvironmentVariable("REACT_DEBUGGER", ":")
                // The packager settings take precedence over the run configuration's package. If
                // neither names one, startPackager returns null before any process starts, and the
                // runner turns that into an ExecutionException.
                val reactNativePackage = configuration.reactNativePackage ?: reactNativeRunConfiguration.reactNativePackage
                                         ?: return null
                // For a package named react-native, /local-cli/cli.js is appended, so node runs
                // the CLI script directly.
                addParameter(path(reactNativePackageToNodeArgument(reactNativePackage)))
                addParameter("start")
                setWorkingDirectory(path(workingDirectory))
                if (arguments != null && arguments.isNotEmpty()) {
                  // Arguments are split shell-style, so `--port 8082 --reset-cache` becomes three
                  // parameters and a quoted part stays one parameter.
                  addParameters(ParametersListUtil.parse(arguments.trim()))
                }
              }
              configureEnvironment(configuration.envData)
            }
        }
        // The ready listener is added before the runner calls startNotify, so early output such as
        // a ready line is not missed.
        val processHandler = processRun.startProcess()
        // showHelperProcessRunContent reads this back to create the matching console for the
        // process.
        processHandler.putUserData(PROCESS_RUNNER_FACTORY, factory)
        processHandler.addProcessListener(createListener(future, workingDir))
        if (workingDir != null) {
          packagers[workingDir] = Pair(processHandler, future)
        }
        // Port polling starts after 50 ms and runs alongside the output listener; whichever
        // succeeds first completes the future.
        waitForPackagerOpensPort(50, reactNativeRunConfiguration.packagerHost, reactNativeRunConfiguration.packagerPort, future, this)
        // reused=false tells the runner to show this handler in a tab and call startNotify on it.
        return PackagerState(processHandler, false, future)
      }
      else {
        return startedPackager
      }
    }
  }

  private fun createListener(future: CompletableFuture<Unit>, workingDir: VirtualFile?): ProcessListener =
    object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // Any of these messages in the output means the packager is ready
        val text = event.text
        if (text != null &&
            (text.contains("React packager ready.")
             || text.contains("Metro Bundler ready.")
             || text.contains("Packager started!")
             || text.contains("Welcome to React Native!")
             || text.contains("Welcome to Metro!")
             || text.contains("Ready at ")
             || text.contains("Loading dependency graph, done."))) {
          // Completing an already completed future does nothing, so repeated ready lines are
          // harmless.
          future.complete(Unit)
        }
      }

      override fun processTerminated(event: ProcessEvent) {
        if (workingDir != null) {
          synchronized(packagers) {
            packagers.remove(workingDir)
          }
        }
        // If the packager was already ready, this has no effect. Otherwise callbacks registered
        // with thenRun on the future, such as the build step, never run.
        future.completeExceptionally(Throwable(event.text ?: ""))
      }
    }

  private fun getStartedPackager(workingDir: VirtualFile?): PackagerState? {
    if (workingDir == null) return null
    val packager = packagers[workingDir]
    // A recorded handler whose process has terminated counts as absent, so a new packager is
    // started and its put overwrites the stale entry.
    return packager?.let { if (!it.first.isProcessTerminated) PackagerState(it.first, true, it.second) else null }
  }

  private fun waitForPackagerOpensPort(waitMillis: Int, host: String, port: Int,
                                       future: CompletableFuture<Unit>, disposable: Disposable) {
    // Each attempt runs once, on a pooled thread after waitMillis, and is cancelled when the
    // disposable is disposed.
    SingleAlarm.pooledThreadSingleAlarm(waitMillis, disposable) {
      if (!future.isDone) {
        try {
          // A successful connect means the server is listening; the socket is closed at once.
          Socket(host, port).use { _ ->
            future.complete(Unit)
          }
        }
        catch (ignored: IOException) {
          // A failed connect schedules another attempt with 10% more delay, for example 50, 55,
          // 60, 66 ms, until the future is done.
          waitForPackagerOpensPort((1.1 * waitMillis).toInt(), host, port, future, disposable)
        }
      }
    }.cancelAndRequest()
  }

  override fun dispose() {
    synchronized(packagers) {
      // The handlers are copied into a list first, so the loop does not walk the map's live values
      // view.
      for (processHandler in packagers.values.map { it.first }) {
        if (!processHandler.isProcessTerminated) {
          processHandler.destroyProcess()
        }
      }
      packagers.clear()
    }
  }

  /**
   * Lookup for other callers, under the same lock as startPackager.
   */
  fun findStartedPackager(workingDir: VirtualFile?): PackagerState? =
    synchronized(packagers) {
      getStartedPackager(workingDir)
    }

  companion object {
    fun getInstance(project: Project): ReactNativePackager = project.getService(ReactNativePackager::class.java)
  }
}
