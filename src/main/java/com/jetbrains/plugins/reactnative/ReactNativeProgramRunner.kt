/*
 * Runs ReactNativeRunConfiguration profiles and shows helper processes in run tabs. A failed
 * packager start and a missing package for the build both become ExecutionExceptions thrown from
 * execute. The build process is created before the wait, but it starts on the event thread only
 * after the packager's ready future completes normally. showHelperProcessRunContent chooses a
 * console from the factory stored on the handler and wraps it with a side toolbar. The last two
 * functions build the debugger UI URL and the node script argument for a package.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.ExecutionException
import com.intellij.execution.actions.StopProcessAction
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.execution.ui.actions.CloseAction
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.ThreeState
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.execution.ParametersListUtil
import icons.JavaScriptLanguageIcons
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Runs a React Native configuration: starts the packager or reuses the running one, shows a freshly started one in
 * its own tab and, with buildAndLaunch, once the packager is ready builds and launches the app through the CLI.
 */
class ReactNativeProgramRunner : ProgramRunner {
  override fun getRunnerId() = "ReactNativeProgramRunner"

  /**
   * Only this configuration type is accepted, for any executor id.
   */
  override fun canRun(executorId: String, profile: RunProfile) = profile is ReactNativeRunConfiguration

  override fun execute(environment: ExecutionEnvironment) {
    val configuration = environment.runProfile as ReactNativeRunConfiguration
    val packager = ReactNativePackager.getInstance(environment.project).startPackager(configuration)
                   ?: throw ExecutionException(JSDebuggerBundle.message("react.native.error.react.native.not.specified"))
    // A reused packager was already shown and notified by the run that started it, so it is
    // neither shown nor started again.
    if (!packager.reused) {
      showHelperProcessRunContent("React Native Packager", packager.processHandler, environment)
      packager.processHandler.startNotify()
    }
    if (configuration.buildAndLaunch) {
      // For example, a platform named IOS gives run-ios and one named ANDROID gives run-android.
      val command = "run-" + configuration.platform.name.lowercase()
      // The build is created before waiting, so a missing package fails this call instead of
      // failing later inside the callback.
      val build = createBuildRun(configuration, command, environment)
      // thenRun runs only on normal completion, so if the packager exits before it is ready, the
      // build never starts.
      packager.ready.thenRun {
        // The callback runs on whichever thread completes the future, such as the port-polling
        // thread, so the tab is created later on the UI thread.
        ApplicationManager.getApplication().invokeLater {
          val handler = build.startProcess()
          showHelperProcessRunContent("React Native $command", handler, environment)
          handler.startNotify()
        }
      }
    }
  }

  private fun createBuildRun(configuration: ReactNativeRunConfiguration, command: String, environment: ExecutionEnvironment): NodeTargetRun {
    val reactNativePackage = configuration.reactNativePackage
                             ?: throw ExecutionException(JSDebuggerBundle.message("react.native.error.react.native.not.specified"))
    val interpreter = configuration.nodePath.resolveNotNull(environment.project)
    // Uses the same CLI entry as the packager but with the configuration's own interpreter,
    // working directory and environment.
    return NodeTargetRun(interpreter, environment.project, null, NodeTargetRun.createOptions(ThreeState.NO, emptyList())).apply {
      commandLineBuilder.run {
        addParameter(path(reactNativePackageToNodeArgument(reactNativePackage)))
        addParameter(command)
        // runArguments is split shell-style; a blank string adds no parameters.
        addParameters(ParametersListUtil.parse(configuration.runArguments.trim()))
        setWorkingDirectory(path(configuration.effectiveWorkingDirectory))
      }
      configureEnvironment(configuration.envData)
    }
  }
}

fun showHelperProcessRunContent(@NlsSafe header: String,
                                runHandler: ProcessHandler, environment: ExecutionEnvironment): ConsoleView {
  // Handlers without a stored factory, such as the build process, get a viewer console.
  val processRunnerFactory = runHandler.getUserData(PROCESS_RUNNER_FACTORY) ?: ViewerProcessRunnerFactory
  val project = environment.project
  val consoleView = processRunnerFactory.createConsoleView(project, runHandler)
  val toolbarActions = DefaultActionGroup()
  val panel = JPanel(BorderLayout())
  panel.add(consoleView.component, BorderLayout.CENTER)
  // The toolbar is vertical (false) and sits on the west side of the panel.
  val actionToolbar = ActionManager.getInstance().createActionToolbar("ReactNativeRunner", toolbarActions, false)
  actionToolbar.setTargetComponent(consoleView.component)
  panel.add(actionToolbar.component, BorderLayout.WEST)
  val runDescriptor = RunContentDescriptor(consoleView, runHandler, panel, header, JavaScriptLanguageIcons.Logos.Jsx_16)
  val consoleActions = consoleView.createConsoleActions()
  toolbarActions.addAll(*consoleActions)
  val stopAction = StopProcessAction(JSDebuggerBundle.message("react.native.runner.action.stop.text"), null, runHandler)
  toolbarActions.add(stopAction)
  // CloseAction needs the finished descriptor, so it is added last.
  val closeAction = CloseAction(environment.executor, runDescriptor, environment.project)
  toolbarActions.add(closeAction)
  // Attached before the caller's startNotify, so the console receives all output.
  consoleView.attachToProcess(runHandler)
  RunContentManager.getInstance(environment.project).showRunContent(environment.executor, runDescriptor)
  return consoleView
}

fun chromeDebugUrl(packagerHost: String, packagerPort: Int): Url {
  // The host and port form the authority of an http URL, with the path /debugger-ui.
  return Urls.newHttpUrl("$packagerHost:$packagerPort", "/debugger-ui")
}

/**
 * Only packages named react-native get /local-cli/cli.js appended after a forward slash; any other
 * package path is passed unchanged.
 */
fun reactNativePackageToNodeArgument(reactNativePackage: NodePackage) =
  reactNativePackage.systemDependentPath +
  (if (reactNativePackage.nameMatches("react-native")) "/local-cli/cli.js" else "")
